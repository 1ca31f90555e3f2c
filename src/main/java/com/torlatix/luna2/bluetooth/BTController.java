/*
 * Manages the Bluetooth link to the one device chosen in the device list, and shares its state
 * with the worker threads through static fields. The constructor makes fresh send and receive
 * queues and takes the default adapter. connect() then reads the stored address and starts a
 * ConnectThread, which opens the socket and starts ReceiveThread and SendThread. Those threads
 * reach the queues and the connected flag through the static getters and setConnected, so they
 * work with whichever BTController was built last.
 */
package com.torlatix.luna2.bluetooth;

import static com.torlatix.luna2.ListBtConnectedDevicesAdapter.StoredPairedDevice.MAC_KEY;
import static com.torlatix.luna2.ListBtConnectedDevicesAdapter.StoredPairedDevice.MY_PREF;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatix.luna2.ListBtConnectedDevicesAdapter.ListDevices;
import com.torlatix.luna2.Protocol;
import com.torlatix.luna2.customCallbacks.CustomCallbacks;
import com.torlatix.luna2.message.CustomMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class BTController {
    private BluetoothDevice device;
    /**
     * Static and replaced by new empty queues on each construction, so any thread calling the
     * getters afterwards no longer sees messages left in the old ones.
     */
    public static volatile BlockingQueue<CustomMessage> receivedMessageQueue;
    public static volatile BlockingQueue<CustomMessage> sendingMessageQueue;
    private static BluetoothAdapter bluetoothAdapter;
    private ConnectThread connectThread = null;
    private static CustomCallbacks callbacks;
    private static List<ListDevices> listConnectedDevices;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Set by ConnectThread on connect and close and read from other threads, hence volatile.
     */
    private static volatile boolean connected;

    public BTController(Context context, CustomCallbacks callbacks) {
        BTController.callbacks = callbacks;
        sendingMessageQueue = new ArrayBlockingQueue<>(Protocol.SEND_MESSAGE_QUEUE_SIZE);
        receivedMessageQueue = new ArrayBlockingQueue<>(Protocol.RECV_MESSAGE_QUEUE_SIZE);
        this.context = context;
        preferences = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
        // getDefaultAdapter returns null on hardware without Bluetooth; isAdapterEnabled,
        // enableAdapter and disableAdapter check for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setConnected(false);
    }

    public static boolean isAdapterEnabled() {
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
    }

    @SuppressLint("MissingPermission")
    public static void enableAdapter() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    @SuppressLint("MissingPermission")
    public static void disableAdapter() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean connected) {
        BTController.connected = connected;
    }

    public static BlockingQueue<CustomMessage> getSendingMessageQueue() {
        return sendingMessageQueue;
    }

    public static BlockingQueue<CustomMessage> getReceivedMessageQueue() {
        return receivedMessageQueue;
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        Log.i("MyLog", "BTController connect");

        // The empty fallback marks that no device was picked, which the check below turns into a
        // toast instead of a lookup.
        String MAC = preferences.getString(MAC_KEY, "");

        if (isAdapterEnabled()) {
            Log.i("MyLog", "BTController bluetoothAdapter");
            if (!MAC.isEmpty()) {
                Log.i("MyLog", "BTController bluetoothAdapter2");
                device = bluetoothAdapter.getRemoteDevice(MAC);
                if (device == null) {
                    callbacks.cbShowToast("Устройство не выбрано...");
                } else {
                    Log.i("MyLog", "BTController - connect: MAC is: " + MAC);
                    // The blocking socket connect runs on this new thread, so connect() returns at
                    // once and the outcome arrives later through the callbacks.
                    connectThread = new ConnectThread(bluetoothAdapter, device, callbacks);
                    connectThread.start();
                }
            } else {
                callbacks.cbShowToast("Устройство не выбрано...");
            }
        } else {
            callbacks.cbShowToast("Необходимо включить Bluetooth...");
        }
    }

    public void sendMessage(String message) {
        // Writes straight to the socket on the caller's thread, bypassing the sending queue; with
        // no link up yet there is nothing to write to.
        if (connectThread != null && connectThread.getSendThread() != null) {
            connectThread.getSendThread().sendMessage(message.getBytes());
        }
    }

    public void disconnect() {
        Log.i("MyLog", "BTController - disconnect: close connection");
        // With no earlier connect there is nothing to close, yet the callback below still reports
        // the device as disconnected.
        if (connectThread != null) {
            connectThread.closeConnection();
        }
        callbacks.cbIsDeviceConnected(false);
    }

    @SuppressLint("MissingPermission")
    public static List<ListDevices> getPairedDevices() {
        // Uses the adapter the constructor stored, so a BTController must be built first.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        ListDevices btDevice;
        // One static list is reused and cleared on each call, so a list returned earlier is the
        // same object and changes with it.
        if (listConnectedDevices == null) {
            listConnectedDevices = new ArrayList<>();
        }
        listConnectedDevices.clear();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                btDevice = new ListDevices();
                btDevice.setBtDevice(device);
                listConnectedDevices.add(btDevice);
            }
        }
        return listConnectedDevices;
    }


}
