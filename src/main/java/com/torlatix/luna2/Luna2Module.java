/*
 * Bridges a React Native app to a Bluetooth device: JavaScript calls start device commands, and
 * the outcomes come back through the same object as a CustomCallbacks listener. Most request
 * methods first check the link, prepare the shared progress dialog, register JavaScript callbacks
 * in the callbacks list under a key made of the command name plus "success" or "loss", and then
 * create a CommunicationTask tagged with the command and an owner ("main_act" or "config_act").
 * Task progress arrives in cbShowExecutionProgress, is posted to the main thread, and is routed by
 * owner to one of two handlers. Those handlers update the dialog, look up the matching callbacks
 * by key, invoke them and remove the pair. connect() must rebuild and start the controller threads
 * through reInitControllers before the link is opened.
 */
package com.torlatix.luna2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.torlatix.luna2.Json.JsonUtil;
import com.torlatix.luna2.ListDeviceConfig.ListParameters;
import com.torlatix.luna2.bluetooth.BTController;
import com.torlatix.luna2.communicationTask.CommunicationTask;
import com.torlatix.luna2.communicationTask.CommunicationTaskController;
import com.torlatix.luna2.customCallbacks.CustomCallbacks;
import com.torlatix.luna2.message.MessageController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Registered with React Native under the name from getName(), and passed as the listener to
 * BTController and to every CommunicationTask it creates.
 */
public class Luna2Module extends ReactContextBaseJavaModule implements CustomCallbacks {

  private Device device;
  /**
   * One dialog is shared by all requests; each showProgressDialog or delayTimerTick call replaces
   * it, so progress from any task updates whichever dialog was created last.
   */
  private ProgressDialog pd;
  /**
   * Private preferences file "my_pref"; savePreferences stores the MAC under "mac_key".
   */
  private SharedPreferences preferences;
  private BTController btController;
  /**
   * Both controllers are rebuilt and started in reInitControllers; mController stays null until
   * the first connect.
   */
  private CommunicationTaskController cTaskController = null;
  private MessageController mController = null;
  /**
   * Static, so the toasts and callbacks posted from other threads can reach the application
   * context.
   */
  private static ReactApplicationContext reactcontext;
  /**
   * Cached device parameters, refilled after a successful get_config and lazily in
   * getDeviceParamsList.
   */
  ArrayList<ListParameters> list;
  /**
   * Pending JavaScript callbacks keyed by name. The copy-on-write list lets getCallback iterate
   * while other threads add or remove entries. Lookup returns the first match, so repeated
   * requests under one key are answered oldest first.
   */
  private List<ActivityCallback> callbacks = new CopyOnWriteArrayList<ActivityCallback>();
  /**
   * One-shot timer for initDevice; it is cancelled by its own task in delayTimerTick.
   */
  private Timer delayTimer;
  /**
   * Request codes passed to requestPermissions; the Android 11 branch also uses the ABOVE_11 code.
   */
  private static final int PERMISSION_REQUEST_CODE_ABOVE_11 = 3001;
  private static final int PERMISSION_REQUEST_CODE_BELOW_11 = 3000;
  /**
   * Percentage 0–100 from the last main_act in-progress report. It is volatile because it is
   * written on the main thread and read through a synchronous bridge call on another thread.
   */
  private static volatile int spinerProgress;

  /**
   * Builds the Bluetooth controller with this module as its event listener and registers a new
   * Device as the shared instance that later code reads through Device.getDeviceInstance().
   */
  Luna2Module(ReactApplicationContext context) {
    super(context);
    reactcontext = context;
    btController = new BTController(context, this);
    preferences = context.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    Activity activity = getCurrentActivity();
    cTaskController = new CommunicationTaskController(activity);
    device = new Device(device);
    Device.setDeviceInstance(reactcontext, device);
  }

  /**
   * Runs synchronously on the JavaScript side, so the UI can poll transfer progress without a
   * callback.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public int getSpinerProgress(){
    return spinerProgress;
  }
  /**
   * Called from connect's timer thread. It replaces the Bluetooth controller, stops the old worker
   * threads and starts fresh ones, so connect() then runs on a new controller.
   */
  public void reInitControllers(){
    btController = new BTController(reactcontext, this);
    // On the first call mController is still null, so there is nothing to interrupt.
    if(cTaskController != null && mController != null){
      cTaskController.interrupt();
      mController.interrupt();
    }
    Activity activity = getCurrentActivity();
    cTaskController = new CommunicationTaskController(activity);
    cTaskController.start();
    mController = new MessageController();
    mController.start();
  }

  @ReactMethod
  public void getFile(String getUrl, Callback handler) throws JSONException {
      // checkConnect shows its own toast when the adapter is off; if it returns false, nothing is
      // registered and the handler is never called.
      if(checkConnect()) {
          // The dialog is built but not shown; it must exist because both progress handlers only
          // log when pd is null.
          showProgressDialog(false);
          // Only a success key is registered, so a failed task leaves this entry in the list
          // (answerLoss needs a loss entry). The handler receives the raw received argument on
          // task_success.
          callbacks.add(new ActivityCallback(handler, "get_file_content" + "success"));
          new CommunicationTask("get_file_content", "main_act", this, getUrl);
      }
  }

  @ReactMethod
  public void getFileSize(String getUrl, Callback handler) throws JSONException {
    if(checkConnect()) {
        showProgressDialog(false);
        // On success the handler receives the task's raw received argument, here the size as
        // reported by the device.
        callbacks.add(new ActivityCallback(handler, "get_file_size" + "success"));
        new CommunicationTask("get_file_size", "main_act", this, getUrl);
    }
  }

  @ReactMethod
  public void getDirContent(String pathToDir, Callback handler) throws JSONException {
    if(checkConnect()) {
        showProgressDialog(false);
        Log.i("MyLog", "pathToDir: " + pathToDir);
        // The answer is turned into an array by JsonUtil.getJsonDirValues from the task's received
        // list.
        callbacks.add(new ActivityCallback(handler, "get_dir_content" + "success"));
        new CommunicationTask("get_dir_content", "main_act", this, pathToDir);
    }
  }

  /**
   * The requested orientation applies to the current activity until another of these three methods
   * changes it.
   */
  @ReactMethod
  public void setOrientationLANDSCAPE() {
    Activity activity = getCurrentActivity();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }


  @ReactMethod
  public void setOrientationPORTRAIT() {
    Activity activity = getCurrentActivity();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }


  @ReactMethod
  public void setOrientationUSER() {
    // SCREEN_ORIENTATION_USER returns rotation control to the device's user settings.
    Activity activity = getCurrentActivity();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
  }

  @ReactMethod
  public void closeConnection() {
    // Disconnects only when the adapter is on and a link exists; an open adapter with no link is a
    // no-op.
    if (btController.isAdapterEnabled()) {
      if (btController.isConnected()) {
        Log.i("MyLog", "closeConnection");
        btController.disconnect();
      }
    } else {
      Toast.makeText(reactcontext, "Необходимо включить Bluetooth", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Needs no connection check: the get_config pair is registered now, and one second later
   * delayTimerTick creates the dialog and sends the command with the config_act owner, whose
   * handler answers with the parameter array.
   */
  @ReactMethod
  public void initDevice(Callback handler, Callback errHandler) {
    callbacks.add(new ActivityCallback(handler, "get_config" + "success"));
    callbacks.add(new ActivityCallback(errHandler, "get_config" + "loss"));
    delayTimer = new Timer();
    delayTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        delayTimerTick();
      }
    }, 1000);
  }

  @ReactMethod
  public void start(Callback successCallback, Callback errCallback) {
    if(checkConnect()) {
      showProgressDialog(false);
      Log.i("MyLog", "start START_LUNA_VALUE");
      // start_luna is answered only in the "done" branch of runMainActivityExecutuionProgress,
      // meaning on a later progress call that finds the task already marked done; the success
      // handler then gets true.
      callbacks.add(new ActivityCallback(successCallback, "start_luna" + "success"));
      callbacks.add(new ActivityCallback(errCallback, "start_luna" + "loss"));
      new CommunicationTask("start_luna", "main_act", this);
    }
  }


  @ReactMethod
  public void stop(Callback successCallback, Callback errCallback) {
    if(checkConnect()) {
      showProgressDialog(false);
      Log.i("MyLog", "start STOP_LUNA_VALUE");
      // Same flow as start(): the stop_luna success handler is invoked with true from the done
      // branch.
      callbacks.add(new ActivityCallback(successCallback, "stop_luna" + "success"));
      callbacks.add(new ActivityCallback(errCallback, "stop_luna" + "loss"));
      new CommunicationTask("stop_luna", "main_act", this);
    }
  }

  @ReactMethod
  public void powerOffDevice(Callback handler, Callback errHandler) {

    if(checkConnect()){
      showProgressDialog(false);
      // On task_success the success handler receives false, not true; the loss handler gets false
      // from answerLoss on error.
      callbacks.add(new ActivityCallback(handler, "power_off" + "success"));
      callbacks.add(new ActivityCallback(errHandler, "power_off" + "loss"));
      new CommunicationTask("power_off", "main_act", this);}
    else Toast.makeText(reactcontext, "Необходимо подключиться к устройству", Toast.LENGTH_LONG).show();
  }

  /**
   * If a link is already open, this call disconnects instead of connecting. connect_success gets
   * the boolean from cbIsDeviceConnected; connect_loss is only dropped there and never invoked in
   * this class. With the adapter off, only a toast is shown and no callback is kept.
   */
  @ReactMethod
  public void connect(Callback handler, Callback errHandler) {
    // Callbacks are registered only when the adapter is on; on the disconnect path the
    // connect_success entry stays until cbIsDeviceConnected fires.
    if (btController.isAdapterEnabled()) {
      callbacks.add(new ActivityCallback(handler, "connect_success"));
      callbacks.add(new ActivityCallback(errHandler, "connect_loss"));
      if (!btController.isConnected()) {
        // recreate the controllers before connecting over BT
        // One timer thread runs both tasks in turn, so the link is opened only once the new
        // controllers and workers exist.
        Timer procTimer = new Timer();
        // The period is given, but the task cancels itself on the first run, so
        // reInitControllers() runs exactly once.
        procTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            reInitControllers();
            cancel();
          }
        }, 0, 1000);
        // The second task opens the link, then cancels the timer, so connect() is attempted once
        // per call.
        procTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            btController.connect();
            procTimer.cancel();
            procTimer.purge();
          }
        }, 0, 2000);
      }
      else {
        btController.disconnect();
      }
    } else {
      Toast.makeText(reactcontext, "Необходимо включить Bluetooth", Toast.LENGTH_LONG).show();
    }
  }

  @ReactMethod(isBlockingSynchronousMethod=true)
  public boolean checkConnect() {
    boolean res = false;
    if (btController.isAdapterEnabled()) {
          if (btController.isConnected()) {
            res = true;
          }else {
            btController.disconnect();
          }
      }
     else {
      Toast.makeText(reactcontext, "Необходимо включить Bluetooth", Toast.LENGTH_LONG).show();
    }
    return res;
  }

  @ReactMethod
  public void savePreferences(String MAC) {
    // apply() writes the value in the background and returns at once; nothing in this class reads
    // the key back.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("mac_key", MAC);
    editor.apply();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void storeBParam(String param, Boolean value) {
    // Changes the shared Device through a setter looked up by parameter name; nothing happens when
    // the link is down.
    if(checkConnect()) {
      device = Device.getDeviceInstance();
      device.invokeSetMethod(param, value.booleanValue());
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void storeIParam(String param, Integer value) {
    // The integer counterpart of storeBParam, routed through the same name-based setter.
    if(checkConnect()) {
      device = Device.getDeviceInstance();
      device.invokeSetMethod(param, value.intValue());
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public void getDeviceParamsList(Callback callback) throws JSONException {
    // When the device is not connected, the callback is never invoked.
    if(checkConnect()) {
      // The cached list is reused when it has entries; a get_config success refreshes it in
      // runDeviceConfigActivityExecutuionProgress.
      if (list == null || list.size() == 0)
        list = Device.getDeviceInstance().getDeviceParametersList();
      WritableArray jsonArray = JsonUtil.getJsonDeviceParameters(list);
      callback.invoke(jsonArray);
    }
  }

  /**
   * On API 30 and below BLUETOOTH_CONNECT is not a runtime permission, so the result is true
   * there. checkPermission still runs first because it is the left operand.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean checkBluetoothPermission() {
    return checkPermission(Manifest.permission.BLUETOOTH_CONNECT) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
  }
  @ReactMethod
  public void getBluetoothPermission(){
      requestPermission();
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean getDevicesList(Callback callback) throws JSONException {
    if (btController.isAdapterEnabled()) {
      try {
        WritableArray jsonArray = JsonUtil.getJsonPairedDevices(btController.getPairedDevices());
        callback.invoke(jsonArray);
        return true;
      }
      catch (Exception e) {
        return false;
      }
    } else {
      Toast.makeText(reactcontext, "Необходимо включить Bluetooth", Toast.LENGTH_LONG).show();
    }
    return false;
  }

  @ReactMethod
  public void updateDeviceConfig(Callback handler, Callback errHandler) {
    // Unlike the other requests there is no connection check. The config_act handler answers
    // success with true and the loss handler with false.
    showProgressDialog(false);
    callbacks.add(new ActivityCallback(handler, "set_config" + "success"));
    callbacks.add(new ActivityCallback(errHandler, "set_config" + "loss"));
    new CommunicationTask("set_config", "config_act", this);
  }

  @ReactMethod
  public void debugSetTime(Callback handler) {
    // The debug and status requests check only isConnected(), without checkConnect's reset or
    // toast.
    if (btController.isConnected()) {
      showProgressDialog(false);
      // The handler receives the raw received argument, but only from the done branch of the
      // main_act handler.
      callbacks.add(new ActivityCallback(handler, "set_time" + "success"));
      new CommunicationTask("set_time", "main_act", this);
    }
  }
  @ReactMethod
  public void debugReceiveLog(){
    if (btController.isConnected()) {
      showProgressDialog(false);
      // No callback is registered, so the result is visible only through the progress dialog and
      // logs.
      new CommunicationTask("get_log", "main_act", this);
    }
  }

  @ReactMethod
  public void setVolume(Integer value){
    if (btController.isConnected()) {
      showProgressDialog(false);
      // The volume value is passed as the task argument, and no JavaScript callback is registered.
      new CommunicationTask("set_volume", "main_act", this, value);
    }
  }

  @ReactMethod
  public void getStatus(Callback handler, Callback errHandler) {
    if (btController.isConnected()) {
        showProgressDialog(false);
        // Answered in the done branch with two strings: battery charge percentage and "true" or
        // "false" for the running state.
        callbacks.add(new ActivityCallback(handler, "get_status" + "success"));
        callbacks.add(new ActivityCallback(errHandler, "get_status" + "loss"));
        new CommunicationTask("get_status", "main_act", this);
    }
  }

  @ReactMethod
  public void getProps(Callback callback) {
    if (btController.isConnected()) {
      showProgressDialog(false);
      // Answered in the done branch with hardware version, firmware version and free SD card space
      // in MB as a string.
      callbacks.add(new ActivityCallback(callback, "get_com_props" + "success"));
      new CommunicationTask("get_com_props", "main_act", this);
    }
  }

  @ReactMethod
  public void updateFirmware(String pathToFile, Callback callback) {
      if (btController.isConnected()) {
        // A null or empty path only shows a toast and registers nothing.
        if(pathToFile != null && !pathToFile.isEmpty()) {
          showProgressDialog(false);
          // task_success answers true. The done branch answers false only if this entry is still
          // registered at that point.
          callbacks.add(new ActivityCallback(callback, "set_fw" + "success"));
          new CommunicationTask("set_fw", "main_act", this, pathToFile);
        }else{
          Toast.makeText(reactcontext, "Выберите файл для обновления", Toast.LENGTH_SHORT).show();
        }
    }
  }

  @Override
  public void cbShowExecutionProgress(CommunicationTask task) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        switch (task.getCbOwner()) {
          case "config_act":
            runDeviceConfigActivityExecutuionProgress(task);
            break;
          case "main_act":
            runMainActivityExecutuionProgress(task);
            break;
        }
      }
    });
  }

  @Override
  public void cbGetConfig(String xmlConfig) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        pd.dismiss();
      }
    });
  }

  /**
   * Handles config_act tasks by status string. A task already marked done only dismisses the
   * dialog and returns, so each result is delivered once.
   */
  private void runDeviceConfigActivityExecutuionProgress(CommunicationTask task) {
    if (pd != null) {
      if (task.isProgressShowingIsDone()) {
        Log.i("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - dismiss progress dialog");
        pd.dismiss();
        return;
      }

      switch (task.getStatus()) {
        case "task_success": {
          Log.d("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - STATUS_SUCCESSFUL");
          pd.setMessage("команда выполнена успешно");

          String command = task.getCmd();
          switch (command) {
            case "get_config":
              // The received config is parsed first so that getDeviceParametersList below returns
              // the fresh values that are cached in list.
              JsonUtil.writeConfig(task.getFullReceivedArgument());
              list = Device.getDeviceInstance().getDeviceParametersList();

              ActivityCallback callbackSuccess = this.getCallback("get_config" + "success");
              if (callbackSuccess != null) {
                WritableArray jsonArray = JsonUtil.getJsonDeviceParameters(list);
                callbackSuccess.getCallback().invoke(jsonArray);
                callbacks.remove(callbackSuccess);

                ActivityCallback callbackLoss = this.getCallback("get_config" + "loss");
                if (callbackLoss != null) {
                  callbacks.remove(callbackLoss);
                }
              }
              break;
            case "set_config":
              ActivityCallback callbackSetConfig = this.getCallback("set_config" + "success");
              if (callbackSetConfig != null) {
                callbackSetConfig.getCallback().invoke(true);
                callbacks.remove(callbackSetConfig);

                ActivityCallback callbackLoss = this.getCallback("set_config" + "loss");
                if (callbackLoss != null) {
                  callbacks.remove(callbackLoss);
                }
              }
              break;
          }
          // Marking the task done sends the next progress call for it through the early
          // dismiss-and-return path above.
          task.setProgressShowingIsDone(true);
        }
        break;
        case "task_error":
          Log.d("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - STATUS_ERROR");
          pd.setMessage("ошибка при передаче данных");

          answerLoss(task);
          task.setProgressShowingIsDone(true);
          break;
        case "task_in_progress":
          Log.d("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - STATUS_IN_PROGRESS");
          int currentProgress = task.getNumCurrentForShowing();
          int totalProgress = task.getNumTotalMessage();
          // Max is set before progress so the new value is not clamped against the old maximum.
          pd.setMax(totalProgress);
          pd.setProgress(currentProgress);
          break;
        case "task_not_done":
          Log.d("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - STATUS_NOT_DONE");
          pd.setMessage("команда не выполнена");
          answerLoss(task);
          task.setProgressShowingIsDone(true);
          break;
        default:
          Log.i("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - STATUS_UNEXPECTED");
      }
    } else {
      Log.e("MyLog", "DeviceConfigActivity:cbShowExecutionProgress() - progress dialog is not exist");
    }
  }

  /**
   * Handles main_act tasks. Unlike the config handler, the done branch does not return, so the
   * status switch below still runs for the same call.
   */
  private void runMainActivityExecutuionProgress(CommunicationTask task) {
    if (pd != null) {
      if (task.isProgressShowingIsDone()) {
        Log.i("MyLog", "MainActivity:cbShowExecutionProgress() - STATUS_DONE");
        // Commands listed here are answered when a later call finds the task done. The
        // task_success case below answers power_off, the file and directory requests and set_fw.
        if(task.getCmd().equals("start_luna") || task.getCmd().equals("stop_luna")){
          ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
          if (callbackSuccess != null) {
            callbackSuccess.getCallback().invoke(true);
            callbacks.remove(callbackSuccess);

            ActivityCallback callbackLoss = this.getCallback(task.getCmd() + "loss");
            if (callbackLoss != null) {
              callbacks.remove(callbackLoss);
            }
          }
        }
        if(task.getCmd().equals("get_status")) {
          // The status payload is parsed into the shared Device first; the values passed to the
          // callback are then read back from it.
          JsonUtil.writeStatus(task.getFullReceivedArgument());
          ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
          if (callbackSuccess != null) {
            WritableArray jsonArray = JsonUtil.getJsonStatus(Integer.toString(Device.getDeviceInstance().getBatterySocPercentage()),
                    Device.getDeviceInstance().isLunaRun() ? "true" : "false");
            callbackSuccess.getCallback().invoke(jsonArray);
            callbacks.remove(callbackSuccess);
            ActivityCallback callbackLoss = this.getCallback(task.getCmd() + "loss");
            if (callbackLoss != null) {
              callbacks.remove(callbackLoss);
            }
          }
        }
        if(task.getCmd().equals("get_com_props")){
          // No loss entry is registered for get_com_props, so only the success entry is removed.
          JsonUtil.writeCommonProps(task.getFullReceivedArgument());
          ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
          if(callbackSuccess != null){
            WritableArray jsonArray = JsonUtil.getJsonProps(Device.getDeviceInstance().getHwVersion(), Device.getDeviceInstance().getFwVersion(),
                    Integer.toString(Device.getDeviceInstance().getSdCardFreeSpaceMb()));
            callbackSuccess.getCallback().invoke(jsonArray);
            callbacks.remove(callbackSuccess);
          }
        }
        if(task.getCmd().equals("set_time")){
          ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
          if(callbackSuccess != null){
            callbackSuccess.getCallback().invoke(task.getFullReceivedArgument());
            callbacks.remove(callbackSuccess);

            ActivityCallback callbackLoss = this.getCallback(task.getCmd() + "loss");
            if (callbackLoss != null) {
              callbacks.remove(callbackLoss);
            }
          }
        }
        if(task.getCmd().equals("set_fw")){
          ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
          if(callbackSuccess != null){
            callbackSuccess.getCallback().invoke(false);
            callbacks.remove(callbackSuccess);
          }
        }
        // Closes the dialog for any done task, whatever its command.
        pd.dismiss();
      }
      switch (task.getStatus()) {
        case "task_success":
          Log.i("MyLog", "MainActivity:cbShowExecutionProgress() - STATUS_SUCCESSFUL");
          Log.i("MyLog", "MainActivity:cbShowExecutionProgress() "+ task.getCmd());
          pd.setMessage("команда выполнена успешно");
          switch (task.getCmd()) {
            case "power_off":
              ActivityCallback callbackSuccess = this.getCallback("power_off" + "success");
              if(callbackSuccess != null){
                // The power_off success handler is given false.
                callbackSuccess.getCallback().invoke(false);
                callbacks.remove(callbackSuccess);

                ActivityCallback callbackLoss = this.getCallback("power_off" + "loss");
                if(callbackLoss != null){
                  callbacks.remove(callbackLoss);
                }
              }
              break;
            case "get_file_content":
               callbackSuccess = this.getCallback("get_file_content" + "success");
              if(callbackSuccess != null){
                callbackSuccess.getCallback().invoke(task.getFullReceivedArgument());
                callbacks.remove(callbackSuccess);
              }
              break;
            case "get_file_size":
               callbackSuccess = this.getCallback("get_file_size" + "success");
              if(callbackSuccess != null){
                callbackSuccess.getCallback().invoke(task.getFullReceivedArgument());
                callbacks.remove(callbackSuccess);
              }
              break;
            case "set_fw":
              callbackSuccess = this.getCallback("set_fw" + "success");
              if(callbackSuccess != null){
                callbackSuccess.getCallback().invoke(true);
                callbacks.remove(callbackSuccess);
              }
              break;
            case "get_dir_content":
                callbackSuccess = this.getCallback("get_dir_content" + "success");
                if(callbackSuccess != null){
                  WritableArray jsonArray = JsonUtil.getJsonDirValues(task.getFullReceivedArgumentAsList());
                  callbackSuccess.getCallback().invoke(jsonArray);
                  callbacks.remove(callbackSuccess);
                }
              break;
          }
          if(pd != null)pd.dismiss();
          // Marks the task done so that the next progress call for it takes the done branch above.
          task.setProgressShowingIsDone(true);
          break;
        case "task_error":
          Log.d("MyLog", "MainActivity:cbShowExecutionProgress() - STATUS_ERROR");
          pd.setMessage("ошибка при передаче данных");
          answerLoss(task);
          task.setProgressShowingIsDone(true);
          break;
        case "task_in_progress":
          int currentProgress = task.getNumCurrentForShowing();
          int totalProgress = task.getNumTotalMessage();
          pd.setMax(totalProgress);
          pd.setProgress(currentProgress);
          // The guard avoids division by zero. Integer division happens before Math.round, so 37
          // of 120 gives 3700/120 = 30, and 119 of 120 gives 99.
          if(totalProgress > 0){
            spinerProgress = Math.round((currentProgress * 100) / totalProgress);
          }
          // When a transfer reports 0 progress, the dialog is closed one second later from the
          // timer thread, which then ends.
          if(currentProgress == 0){
            Timer dismissTimer = new Timer();
            dismissTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                pd.dismiss();
                dismissTimer.cancel();
              }
            }, 1000);
          }
          break;
        case "task_not_done":
          Log.d("MyLog", "MainActivity:cbShowExecutionProgress() - STATUS_NOT_DONE");
          pd.setMessage("команда не выполнена");
          answerLoss(task);
          task.setProgressShowingIsDone(true);
          break;
        default:
          Log.d("MyLog", "MainActivity:cbShowExecutionProgress() - STATUS_UNEXPECTED");
      }
    } else {
      Log.e("MyLog", "MainActivity:cbShowExecutionProgress() - progress dialog is not exist");
    }
  }

  @Override
  public void cbShowToast(String str) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(reactcontext, str, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void cbIsDeviceConnected(boolean isConnected) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        btController.setConnected(isConnected);
        Log.i("MyLog", "cbIsDeviceConnected " + isConnected);
        ActivityCallback callback = getCallback("connect_success");
        if (callback != null) {
          callback.getCallback().invoke(isConnected);
          callbacks.remove(callback);
          ActivityCallback callbackLoss = getCallback("connect_loss");
          if (callbackLoss != null) {
            callbacks.remove(callbackLoss);
          }
        }
      }
    });
  }

  /**
   * Returns without creating anything when there is no activity, which leaves pd as the previous
   * dialog or null. Creation is posted to the UI thread, so pd is assigned after this method
   * returns.
   */
  private void showProgressDialog(boolean showDialog) {
    Activity activity = getCurrentActivity();
    if(activity == null)return;
    activity.runOnUiThread(() -> {
        pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("запрос выполняется...");
        pd.setCancelable(false);
        // the dialog is always created, but shown only on request
        if(showDialog){
          pd.show();
        }

    });
  }

  /**
   * Runs on the timer thread; the dialog and the get_config task are created on the UI thread, and
   * this dialog is not shown.
   */
  private void delayTimerTick() {
    Activity activity = getCurrentActivity();
    if(activity == null)return;
    activity.runOnUiThread(() -> {
      pd = new ProgressDialog(activity);
      pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pd.setMessage("получаем настройки с устройства...");
      pd.setCancelable(false);

      // Inside the lambda, this is still the module, so the module becomes the listener for the
      // config task.
      new CommunicationTask("get_config", "config_act", this);

      });
    // Cancelling from within its own task ends the timer thread after this single run.
    delayTimer.cancel();
    delayTimer.purge();

  }


  private boolean checkPermission(String permission) {
      // Compares against PERMISSION_GRANTED for the current activity.
      return ContextCompat.checkSelfPermission(getCurrentActivity(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Picks the permission set by SDK level: above 30 the nearby-device Bluetooth permissions, on 30
   * Bluetooth plus coarse, fine and background location, below 30 coarse and fine location only.
   */
  private void requestPermission() {
    Activity activity = getCurrentActivity();
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                PERMISSION_REQUEST_CODE_ABOVE_11
        );
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_CODE_ABOVE_11
        );
    } else {
      ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
              PERMISSION_REQUEST_CODE_BELOW_11
      );
    }

  }

  /**
   * Answers a task that ended in error or not done: the error handler, looked up by command name,
   * receives false and the pair leaves the list. If no loss callback is registered, for example
   * for get_file_content, the success callback is left in the list.
   */
  private void answerLoss(CommunicationTask task) {
    ActivityCallback callbackError = this.getCallback(task.getCmd() + "loss");
    if (callbackError != null) {
      callbackError.getCallback().invoke(false);
      callbacks.remove(callbackError);

      ActivityCallback callbackSuccess = this.getCallback(task.getCmd() + "success");
      if (callbackSuccess != null) {
        callbacks.remove(callbackSuccess);
      }
    }
  }

  /**
   * Linear scan over the current list; it returns the first entry whose name matches exactly, or
   * null if there is none.
   */
  private ActivityCallback getCallback(String name) {
    for (ActivityCallback callback : this.callbacks) {
      if (callback.getName().equals(name)) {
        return callback;
      }
    }
    return null;
  }

  /**
   * Debug dump: logs the number of pending callbacks, then each key.
   */
  private void printCallbacks(){
    Log.i("MyLog", "printCallbacks " + callbacks.size());
    for (ActivityCallback callback : this.callbacks) {
        Log.i("MyLog", callback.getName());
    }
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.Luna2Module.
    return "Luna2Module";
  }
}
