package com.torlatix.luna2.communicationTask;

import android.util.Log;

import com.torlatix.luna2.Json.JsonUtil;
import com.torlatix.luna2.Protocol;
import com.torlatix.luna2.customCallbacks.CustomCallbacks;
import com.torlatix.luna2.fileUtils.FileUtils;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "большая" задача, выполняемая на удаляемом устройстве
 * практически такая же как Message Task, но больше параметров и штатным является повторная передача
 */

public class CommunicationTask {

    // константы
    public final static String STATUS_NOT_DONE = "task_not_done";
    public final static String STATUS_IN_PROGRESS = "task_in_progress";
    public final static String STATUS_SUCCESSFUL = "task_success";
    public final static String STATUS_ERROR = "task_error";

    private static final String THREAD_INFO = "MyLog";
    private static final int MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD = Protocol.MAX_SIZE_PAYLOAD; // максимальный размер порции файла в байтах

    // очередь задач, приходящих от устройства
    private static BlockingQueue<CommunicationTask> CommunicationTaskQueueFromDevice;

    /**
     * A shared static counter that is not synchronized, so tasks built at the same time on
     * different threads can get the same number.
     */
    private static int taskCurrentNumber = 1;
    private static final int TASK_LIFETIME_MS = 6000;

    private int number = 0;
    private String cbOwner; // владелец callback-метода, исходя из названия экрана Activity
    private String currentMessagePayload;   // полезная нагрузка текущей передаваемой команды

    private String cmd;   // команда
    private Object[] additional_args; // args: аргументы, передаваемые в команду

    private int numCurrentMessage = 0;           // счетчик передаваемых полезных нагрузок (для команд с пакетной передачей)...
    private int numTotalMessage = 0;       //...и сколько всего надо передать
    private CustomCallbacks callback;     // ссылка на вызываемый метод
    private Timer lifetimeTimer;        // таймер жизни задачи
    private Boolean isLifetimeElapsed = false;  // завершение жизни задачи
    // для задачи обновления Fw
    private byte[] file;
    private String path = "";
    private byte[] fullData;
    // контейнер для сборки приходящих аргументов (может занимать памяти, так как хранит бОльшую часть тела ответа на большинство запросов)
    private String fullReceivedArgument = "";
    private ArrayList<String> fullReceivedArgumentAsList;

    private int type;
    private boolean progressShowingIsDone = false;  // прогресс посчитан, можно чистить ресурсы

    private String result = "fail";    // результат: что вернуть после исполнения задачи, значение по умолчанию
    private Boolean isTaskDone = false; // задача выполнена

    private int numCurrentForShowing;

    private int MessageRetransmissionCounter = 0;
    /**
     * Limit on resending one message; the counters themselves are read and updated outside this
     * class.
     */
    private final int maxMessageRetransmissionCounter = Protocol.REPEAT_REQUEST_COUNTER;
    private int TotalRetransmissionCounter = 0;

    private String Status;  // статус задачи

     // конструктор для задач процесса программирования ===========================================

    public CommunicationTask(String currentPayload, String cbOwner, int type) {
        // This constructor leaves cmd and callback null: isNewCommand compares from the command it
        // is given, and the lifetime tick reports to no screen.
        Status = STATUS_IN_PROGRESS;

        // инициализация очереди задач от устройства
        if (CommunicationTaskQueueFromDevice == null) {
            // Taken from the controller, so the controller must be constructed first or this stays
            // null.
            CommunicationTaskQueueFromDevice = CommunicationTaskController.getCommunicationTaskQueueFromDevice();
        }

        // присвоение номера
        this.number = taskCurrentNumber;
        taskCurrentNumber++;

        // конструирование с входными данными
        currentMessagePayload = currentPayload;
        this.cbOwner = cbOwner;
        this.type = type;

        // создание таймера жизни задачи
        lifetimeTimer = new Timer();
        // One-shot timer: after 6000 ms the task is marked expired, with no callback to call.
        lifetimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                lifetimeTick();
            }
        }, TASK_LIFETIME_MS);

        // This path skips the duplicate-command check and always registers the task.
        CommunicationTaskController.addNewCommunicationTask(this);
    }

    // конструктор =====================================================
    // cmd   - команда
    // cbOwner - владелец callback-метода, исходя из названия экрана Activity
    // args  - аргументы, передаваемые в команду
    // callback - ссылка на callback-методы экрана
    public CommunicationTask(String cmd, String cbOwner, CustomCallbacks callback, Object... args) {
        Status = STATUS_IN_PROGRESS;

        // присвоение номера
        this.number = taskCurrentNumber;
        taskCurrentNumber++;

        // конструирование с входными данными
        this.callback = callback;
        this.cbOwner = cbOwner;
        this.cmd = cmd;
        fullReceivedArgumentAsList = new ArrayList<>();

        // Type 0 marks tasks built from a command rather than from a raw programming payload.
        type = 0;  // это id call back метода

        if (args.length != 0) {
            additional_args = args;
        } else additional_args = null;

        // формирование полезной нагрузки
        getPayload(this);

        // Commands whose builder does not advance the counter still start at message 1.
        if (numCurrentMessage == 0) numCurrentMessage = 1;

        // проверка на то, не выполняется ли задача с такой же командой
        if (CommunicationTaskController.isNewCommand(cmd)) {
            // создание таймера жизни задачи
            lifetimeTimer = new Timer();
            lifetimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    lifetimeTick();
                }
            }, TASK_LIFETIME_MS);

            CommunicationTaskController.addNewCommunicationTask(this);
        } else  Log.d(THREAD_INFO, "CommunicationTask:CommunicationTask() - " +
                                   "коммуникационная задача с такой командой уже выполняется");
    }  // end of Method
    //=====================================================================

    // Getters Setters ====================================================
    public String getCbOwner() {
        return cbOwner;
    }

    public String getCurrentMessagePayload() {
        return currentMessagePayload;
    }

    public Timer getLifetimeTimer() {
        return lifetimeTimer;
    }

    public Boolean getIsLifetimeElapsed() {
        return isLifetimeElapsed;
    }

    public int getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    public Boolean getTaskDone() {
        return isTaskDone;
    }

    public String getCmd() {
        return cmd;
    }

    public void setLifetimeElapsed(Boolean lifetimeElapsed) {
        this.isLifetimeElapsed = lifetimeElapsed;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getNumCurrentMessage() {
        return numCurrentMessage;
    }

    public void setNumCurrentMessage(int numCurrentMessage) {
        this.numCurrentMessage = numCurrentMessage;
    }

    public int getNumTotalMessage() {
        return numTotalMessage;
    }

    public void setNumTotalMessage(int numTotalMessage) {
        this.numTotalMessage = numTotalMessage;
    }

    public boolean isProgressShowingIsDone() {
        return progressShowingIsDone;
    }

    public void setProgressShowingIsDone(boolean progressShowingIsDone) {
        this.progressShowingIsDone = progressShowingIsDone;
    }

    public int getNumCurrentForShowing() {
        return numCurrentForShowing;
    }

    public void setNumCurrentForShowing(int numCurrentForShowing) {
        this.numCurrentForShowing = numCurrentForShowing;
    }

    public int getMessageRetransmissionCounter() {
        return MessageRetransmissionCounter;
    }

    public void setMessageRetransmissionCounter(int messageRetransmissionCounter) {
        this.MessageRetransmissionCounter = messageRetransmissionCounter;
    }

    public int getTotalRetransmissionCounter() {
        return TotalRetransmissionCounter;
    }

    public void setTotalRetransmissionCounter(int totalRetransmissionCounter) {
        this.TotalRetransmissionCounter = totalRetransmissionCounter;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    public int getMaxMessageRetransmissionCounter() {
        return maxMessageRetransmissionCounter;
    }

    public String getFullReceivedArgument() {
        return fullReceivedArgument;
    }

    public void setFullReceivedArgument(String fullReceivedArgument) {
        this.fullReceivedArgument = fullReceivedArgument;
    }

    public void addFullReceivedArgument(String temp) {
        this.fullReceivedArgument = fullReceivedArgument + temp;
    }

    public ArrayList<String> getFullReceivedArgumentAsList() {
        return fullReceivedArgumentAsList;
    }

    public void addFullReceivedArgumentAsList(String temp) {
        this.fullReceivedArgumentAsList.add(temp);
    }

    public Object[] getAdditional_args() {
        return additional_args;
    }

    //=====================================================================

    public synchronized void setTaskDone(Boolean taskDone) {
        isTaskDone = taskDone;
    }

    // лайфтайм-метод (выполняется по таймеру жизни задачи) =====================
    private void lifetimeTick() {
        Log.d(THREAD_INFO, "CommunicationTask:lifetimeTick() - routune " +
                "is invoked");
        // выставляем флажок "время жизни задачи окончено"
        isLifetimeElapsed = true;

        // в зависимости от GUI экрана выполняем callback метод; a task with no callback only stops
        // its timer
        switch (callback != null ? cbOwner : "") {
            // "config_act" falls through into "main_act" on purpose, so the configuration screen
            // also gets the two progress reports.
            case "config_act":
                callback.cbGetConfig("Ошибка при выполнении команды");
                // далее, как и для главного экрана, показывается прогресс
            case "main_act":
                callback.cbShowExecutionProgress(this);
                try {
                    // The timer thread sleeps one second between the two progress reports.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(THREAD_INFO, "CommunicationTask:lifetimeTick() - interrupt exception ", e);
                }
                callback.cbShowExecutionProgress(this);
                getLifetimeTimer().cancel(); // отключение таймера жизни
                getLifetimeTimer().purge(); // очистка таймера
                break;
            default:
                getLifetimeTimer().cancel(); // отключение таймера жизни
                getLifetimeTimer().purge(); // очистка таймера
                break;
        } // end of Switch

    }
    //=====================================================================

    public void invokeCallback() {
        this.callback.cbShowExecutionProgress(this);
        this.delete();
    }

    // приколы на дружеский интерфейс ---------------------------------------------
    @Override
    public String toString() {
        return "CommunicationTask № " + number;
    }

    // удаление задачи :-)
    public void delete() {
        try {
            // finalize() is called directly here; it does not free the object, which stays alive
            // while the processing list still references it.
            this.finalize();
            Log.d(THREAD_INFO, "Task:delete() - Task № " + this.number + " is deleted...");
        }
        catch (Throwable ignored) {
            Log.e(THREAD_INFO, "Task:delete() - Error: occurred an exception while delete task № " + this.number);
        }
    }

// ПОДГОТОВКА ПЛ ЭНД ДЕКОД ============================================================================================
    // формирование полезной нагрузки текущего сообщения;
    // содержимое файла прошивки передается "порциями"
    // номер текущей порции узнаем через getNumCurrentMessage
    public static void getPayload(CommunicationTask commTask) {
        switch (commTask.getCmd()) {
            // numCurrentMessage is incremented before building, so the first call after
            // construction builds portion 1 and the file is read only then; later calls reuse the
            // bytes already read.
            case "set_fw": {
                //передача всех содержимое файла
                //входной аргумент-путь к файлу
                commTask.numCurrentMessage++;
                // в первый раз вычитали весь файл
                //Если файл больше 340 байт, то разбиваем на байтовые массивы и в пл передаем по 340 байт
                //Если файл не после конвертации становится большим, чем 340 байт , то просто передает как есть(весь файл)
                if (commTask.numCurrentMessage == 1) {
                    commTask.path =  (String) commTask.additional_args[0];
                    commTask.file = FileUtils.readFileAsBytes(commTask.path);
                    commTask.numTotalMessage = getNumTotalMessage(commTask.file);

                }
                // Past the last portion the payload is blanked and nothing more is built.
                if (commTask.numCurrentMessage > commTask.numTotalMessage) {
                    Log.e(THREAD_INFO, "CommunicationTask:getPayload() - Error: все сообщения были переданы - numCurrentMessage > numTotalMessage");
                    commTask.currentMessagePayload = "";
                    return;
                }
                //вычитываем байты с файла если байтов больше 340 то ограничиваем
                //в конце преобразуем байты в hex в строковом формате формируем пл
                String currentMessage;
                // Each firmware portion is at most 340 bytes; portion N starts at byte offset (N -
                // 1) * 340 of the file read on the first call.
                byte[] currentMessagePayload = new byte[MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD];

                int countBytes = MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD;
                // Only the last portion can be shorter: for a 1000-byte file, portion 3 starts at
                // 680 and gets 1000 - 680 = 320 bytes, so a buffer of exactly that size is
                // allocated.
                if (((commTask.file.length - ((commTask.numCurrentMessage - 1) * countBytes)) < countBytes)) {

                    countBytes = commTask.file.length - ((commTask.numCurrentMessage - 1) * countBytes);
                    currentMessagePayload = new byte[countBytes];
                }

                //подсчет количества байт
                //заполнение байтового массива
                System.arraycopy(commTask.file, ((commTask.numCurrentMessage - 1) * MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD), currentMessagePayload, 0, countBytes);

                // The hex text holds two characters per byte, so a full 340-byte portion becomes a
                // 680-character "arg" string.
                currentMessage = binToHex(currentMessagePayload);

                //Преобразуем байты в  байты  strHex ,позже в  string
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":\"" + currentMessage + "\"}";
            }
            break;

            case "start_luna":
            case "stop_luna":
            case "power_off":
            case "get_com_props":
            case "get_device_number":
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\"}";
                commTask.numCurrentMessage = 1;
                break;

            case "set_config":
                commTask.numCurrentMessage++;
                // The config text is inserted raw as a JSON value, not as a quoted string, so it
                // must already be valid JSON.
                String arg = JsonUtil.readConfig();
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":" + arg + "}";
                break;

            case "get_config":
            case "get_status":
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\"}";
                commTask.numCurrentMessage = 1;
                break;

            case "set_time":
                // The raw zone offset is added so the device gets local wall-clock seconds;
                // daylight saving is not included because getRawOffset ignores it.
                long seconds = System.currentTimeMillis() +
                                TimeZone.getDefault().getRawOffset();
                seconds /= 1000;
                arg = String.format("%d", seconds);
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":" + arg + "}";
                break;

            case "get_log":
                commTask.numCurrentMessage++;
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":\"/log/example.log\"" + "}";

                break;

            case "set_volume":
                // The first extra argument must be an Integer, otherwise the cast throws.
                int args = (int) commTask.additional_args[0];
                arg = String.format("%d", args);
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":" + arg + "}";
                break;

            case "delete_file":
            case "delete_dir":
            case "get_file_content":
            case "get_dir_content":
            case "get_file_size":
                commTask.numCurrentMessage ++;

                // The first extra argument must be a String path and is placed into the JSON
                // unescaped, so quotes in it would break the message.
                arg = (String) commTask.additional_args[0];
                commTask.currentMessagePayload = "{\"cmd\":\"" + commTask.getCmd() + "\",\"arg\":\"" + arg + "\"}";
                break;
        }
    } // end of getPayload метод


    public static String binToHex(byte[] bin){
        String tempHex, strHex = "";

        for (byte b : bin) {
            // Each byte is shifted by +128 before formatting, so -128..127 maps to 00..ff; byte 0
            // becomes "80" and byte -1 becomes "7f", not the plain two's-complement hex.
            tempHex = Integer.toString(b + 128, 16);
            // Values below 16 are padded with a leading zero so every byte takes exactly two
            // characters.
            strHex += (b + 128) < 16 ? "0" + tempHex : tempHex;
        }

        return strHex;
    }

    /**
     * Reads two hex characters per byte with no +128 shift, so it is not the inverse of binToHex;
     * an odd-length string throws on the last substring.
     */
    public static byte[] hexToBin(String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return data;
    }

    /**
     * Ceiling of length / 340 with a minimum of 1: 340 bytes gives 1, 341 gives 2, 680 gives 2,
     * and an empty file still gives 1.
     */
    private static int getNumTotalMessage(byte[] file) {
        int numTotalMessage=1;
        if (file.length > MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD){
            numTotalMessage = file.length / MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD;
            if ((file.length % MAX_SIZE_OF_FILE_MESSAGE_PAYLOAD) !=0)numTotalMessage++;
        }
        return numTotalMessage;
    }

    //функция декодирования пл
    //получаем аргумент
    public void decodePayload(String messagePayload) {
        try {
            JSONObject json = new JSONObject(messagePayload);
            String command;
            // The received "cmd" is read but not used; routing depends on this task's own cmd.
            if (JsonUtil.isKeyExist(json, "cmd")) command = json.getString("cmd");
            if (JsonUtil.isKeyExist(json, "arg")) {
                String argument = (json.getString("arg"));
                // Directory listings are collected one entry per message; every other reply is
                // appended into a single string.
                if (cmd.equals("get_dir_content")) {
                    addFullReceivedArgumentAsList(argument);
                } else addFullReceivedArgument(argument);
            }
        } catch (JSONException e) {
            Log.e(THREAD_INFO, "decodePayload() - JSON: exception occurred", e);
        }
    }
} // end of class
