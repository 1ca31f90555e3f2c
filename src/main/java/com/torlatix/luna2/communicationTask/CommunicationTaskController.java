package com.torlatix.luna2.communicationTask;

import android.app.Activity;
import android.util.Log;

import com.torlatix.luna2.Protocol;
import com.torlatix.luna2.message.MessageTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CommunicationTaskController extends Thread {

    private static final String THREAD_INFO = "MyLog";

    // поля контроллера ================================================
    private static BlockingQueue<CommunicationTask> CommunicationTaskQueueFromDevice; // входящая очередь задач с устройства
    private static BlockingQueue<CommunicationTask> CommunicationTaskQueueToDevice; // исходящая очередь задач на устройство
    private static volatile ArrayList<CommunicationTask> processingCommunicationTask;// текущие запущенные задачи
    private Timer processingTimer;  // таймер опроса списка processingCommunicationTask
    private Activity _activity;

    // =================================================================

    // конструктор =====================================================
    public CommunicationTaskController(Activity activity) {
        _activity = activity;
        // инициализация очередей задач
        CommunicationTaskQueueFromDevice = new ArrayBlockingQueue<>(Protocol.COMM_TASK_CONTROLLER_FROM_DEVICE_TASK_QUEUE_SIZE);
        CommunicationTaskQueueToDevice = new ArrayBlockingQueue<>(Protocol.COMM_TASK_CONTROLLER_TO_DEVICE_TASK_QUEUE_SIZE);

        // инициализация массивов
        processingCommunicationTask = new ArrayList<CommunicationTask>(Protocol.COMM_TASK_CONTROLLER_PROCESSING_TASK_ARRAY_SIZE);
    }
    // =================================================================

    // getters =========================================================
    public static BlockingQueue<CommunicationTask> getCommunicationTaskQueueFromDevice() {
        return CommunicationTaskQueueFromDevice;
    }
    public static BlockingQueue<CommunicationTask> getCommunicationTaskQueueToDevice() {
        return CommunicationTaskQueueToDevice;
    }
    //==================================================================

    // метод запуска потока =============================================
    public void run() {
        CommunicationTask communicationTask;
        Log.d(THREAD_INFO, "CommunicationTaskController:run() - " +
                "thread is started...");

        // запуск таймера (первое выполнение сразу, последующие через 1 с)
        processingTimer = new Timer();
        // The tick runs at once and then every second, always on the UI thread, so list cleanup
        // never overlaps another tick.
        processingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        processingTimerTick();
                    }
                });
            }
        }, 0, 1000);

        // основной цикл
        while (true) {
            try {
                // блокирующее ожидание
                communicationTask = CommunicationTaskQueueFromDevice.take();
            } catch (InterruptedException e) {
                // interrupted to stop: the tick timer stops with the thread
                Log.e(THREAD_INFO, "CommunicationTaskController:run() - Error queue exception", e);
                processingTimer.cancel();
                break;
            }

        }
    }
    //=====================================================================

    // метод добавления задачи ==============================================
    private static synchronized void addProcessingCommunicationTask(CommunicationTask task) {
       processingCommunicationTask.add(task);
    } // end of Method
    //======================================================================

    // обрабатывает все задачи ==================================================
    private static synchronized void processingTimerTick() {
        CommunicationTask temp[];
        int p;  // counter
        // ищем и удаляем все задачи в массиве с пометкой "сделано" или "lifetime"

        if (!processingCommunicationTask.isEmpty()) {
            // Room for every task in the list, so all expired tasks go in one tick.
            temp = new CommunicationTask[processingCommunicationTask.size()];
            int counter = 0;

            // Expired tasks are collected first and removed after the loop, because removing
            // during the for-each would throw ConcurrentModificationException.
            for (CommunicationTask task : processingCommunicationTask) {
                if (task.getTaskDone()) {
                    Log.d(THREAD_INFO, "CommunicationTaskController:processingTimerTick() - " +
                            "CommunicationTask " + task.getNumber() + " выполнена");
                    // A finished task is treated as expired so the same pass removes it.
                    task.setLifetimeElapsed(true);
                }
                if (task.getIsLifetimeElapsed()) {
                    temp[counter++] = task;
                }
             }   //end of Foreach

            // Unused slots are null, and removing null from the list just returns false.
            for (p = 0; p < temp.length; p++) {
                processingCommunicationTask.remove(temp[p]);
            } // end of For
        } // if elements in ArrayList are
    } // end of ProcessingTimerTick

    //==================================================================
    public static synchronized boolean isNewCommand(String cmd) {
        boolean isNew = true;
        for (CommunicationTask task: processingCommunicationTask) {
            if (cmd.equals(task.getCmd())) {
                isNew = false;
                break;
            }
        }
        return isNew;
    }

    public static void addNewCommunicationTask(CommunicationTask task) {
        // The MessageTask is not kept here; whatever it does is handled by its own constructor.
        new MessageTask(task);
        addProcessingCommunicationTask(task);
    }

} // end of class
