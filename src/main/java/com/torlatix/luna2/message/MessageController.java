package com.torlatix.luna2.message;

import android.util.Log;

import com.torlatix.luna2.Protocol;
import com.torlatix.luna2.bluetooth.BTController;
import com.torlatix.luna2.communicationTask.CommunicationTask;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Для управления обменом сообщениями
 * Принятые сообщения читаются из очереди BTController.receivedMessageQueue
 */
public class MessageController extends Thread {

    //Timer для контроля времени обработки задач в массиве processingMessageTask
    private Timer processingTimer;

    //Масив созданных, но ещё не завершенных задач MessageTask
    // Задача добавляется в processingTask при создании объекта MessageTask
    // И удаляется из processingTask после завершения коммутационной задачи
    private static volatile ArrayList<MessageTask> processingMessageTask;

    /**
     * The list is static, so constructing a second controller replaces the list shared by every
     * earlier MessageTask; create the controller before the first MessageTask, or
     * addNewMessageTask will hit a null list.
     */
    public MessageController(){

        processingMessageTask = new ArrayList<>(Protocol.MESSAGE_CONTROLLER_PROCESSING_TASK_ARRAY_SIZE);
    }


    /*
        Метод обработки принятых сообщений. Бесконечный цикл с блокирующим чтением из BTController.receivedMessageQueue.
        Для каждого сообщения через getInitialMessageTask ищется MessageTask в массиве processingMessageTask.
        Если контрольная сумма сообщения неверна, увеличивается счётчик повторов; при превышении максимума
        задаче ставится статус ошибки.
        Иначе полезная нагрузка передаётся родительской коммутационной задаче (decodePayload),
        при необходимости устанавливается NumTotalMessage и уведомляются подписки (invokeCallback).
        Если переданы ещё не все сообщения (messageCurrent < messageTotal), готовится следующее сообщение
        и помещается в sendingMessageQueue.
        Если переданы все, устанавливается статус коммутационной задачи, задача помечается завершенной
        (setTaskDone(true)) и MessageTask удаляется из processingMessageTask.
     */
    @Override
    public void run() {

        Log.d("MyLog", "MessageController:run() - thread is running ");
        // The loop exits when the thread is interrupted while waiting on take().
        while (true) {
            try {
                //Ожидание нового принятого сообщения
                CustomMessage message = BTController.receivedMessageQueue.take();

                // The lookup matches by communication task number only, so two live tasks with the
                // same number make every reply go to whichever was added first.
                MessageTask task = getInitialMessageTask(message);
                Log.d("MyLog", "MessageController:run() - received message");

                if (task != null) {
                    //Ссылка на родительскую коммутационную задачу
                    CommunicationTask parentCommunicationTask = task.getParentCommTask();
                    //Если в сообщении не удачно посчитана контрольная сумма, тогда увеличиваем счётчик повторов
                    if(message.getStatus().equals("headerCheckSumNotValid") ||
                            message.getStatus().equals("dataCheckSumNotValid")){
                        //Счётчик отсылки сообщения
                        parentCommunicationTask.setMessageRetransmissionCounter(parentCommunicationTask.getMessageRetransmissionCounter() + 1);
                        //Если запросили сообщение определённое число раз, тогда завершаем задачу с ошибкой
                        if(parentCommunicationTask.getMessageRetransmissionCounter() > parentCommunicationTask.getMaxMessageRetransmissionCounter()){
                            // The task is marked failed and leaves processingMessageTask, so later
                            // replies do not match it; its lifetime timer then reports the error.
                            parentCommunicationTask.setStatus("task_error");
                            removeProcessingMessageTask(task);

                            //ToDO Обработка сообщения об ошибки

                            finishTransmission();
                            // A bad checksum within the retry limit falls through without queuing
                            // anything, so a resend depends on code outside this loop.
                            continue;
                        }
                    }
                    else {

                        //Если пришло сообщение и с корректной контрольной суммой, тогда сохраняем данные
                        // Чистим поле MessageRetransmissionCounter
                        parentCommunicationTask.decodePayload(message.getPayload());
                        // The retries spent on this message are added to the running total before
                        // the per-message counter is reset; for example, 2 retries on each of 3
                        // messages leaves a total of 6.
                        parentCommunicationTask.setTotalRetransmissionCounter(parentCommunicationTask.getTotalRetransmissionCounter() + parentCommunicationTask.getMessageRetransmissionCounter());
                        parentCommunicationTask.setMessageRetransmissionCounter(0);
                        //если колио сообщений для прочтения нулевое, значит пришло первое сообщение с данными,
                        // тогда записываем количество сообщений для прочтения
                        if (parentCommunicationTask.getNumTotalMessage() == 0) {

                            // A zero total means the first valid reply has not been seen yet; if
                            // the device itself reports 0, this branch runs again on every later
                            // message.
                            parentCommunicationTask.setNumTotalMessage(message.getMessagesTotal());
                            Log.d("MyLog", "MessageController:run() - NumTotalMessage получено от устройства: " + message.getMessagesTotal());
                        }

                        parentCommunicationTask.setNumCurrentForShowing(message.getMessageCurrent());
                        parentCommunicationTask.invokeCallback();

                        //Проверка завершения передачи сообщений
                        if (message.getMessageCurrent() < message.getMessagesTotal()) {

                            // The next outgoing message is built from the task, so the payload is
                            // prepared here first, before the CustomMessage constructor runs.
                            CommunicationTask.getPayload(parentCommunicationTask);

                            CustomMessage messageForSending = new CustomMessage(task);
                            // A message whose status is not "ok" is dropped with no retry, and the
                            // task stays in processingMessageTask.
                            if (messageForSending.getStatus().equals("ok")) {
                                BTController.sendingMessageQueue.add(messageForSending);
                            }
                        } else {
                            Log.d("MyLog", "MessageController:run() - все сообщения переданы");
                            parentCommunicationTask.invokeCallback();

                            try {
                                // Each sleep blocks this thread, so every completed task delays
                                // handling of all other queued replies by about two seconds.
                                sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e("MyLog", "MessageController:run() - interrupt exception ", e);
                            }

                            //Установка статуса завершения задачи по результату из последнего сообщения
                            switch (message.getCommTaskResultOk()) {
                                // Only 1 counts as success. 256 and every other value, such as 2
                                // or -1, leave the task at "task_not_done" and differ only in the
                                // log text.
                                case Protocol.COMM_TASK_RESULT_NOT_DONE_VALUE:
                                    parentCommunicationTask.setStatus("task_not_done");
                                    break;
                                case Protocol.COMM_TASK_RESULT_OK_VALUE:
                                    parentCommunicationTask.setStatus("task_success");
                                    break;
                                case Protocol.COMM_TASK_NO_RESULT_VALUE:
                                    Log.e("MyLog", "MessageController:run() - в последнем сообщении не передан ключ результата выполнения команды");
                                    parentCommunicationTask.setStatus("task_not_done");
                                    break;
                                default:
                                    Log.e("MyLog", "MessageController:run() - в последнем сообщении значение ключа вне допустимого диапазона");
                                    parentCommunicationTask.setStatus("task_not_done");
                            }

                            //Повторный вызов функции каллбэка на коммутационной задаче
                            parentCommunicationTask.invokeCallback();

                            // The task is marked done before its lifetime timer is cancelled, so a
                            // timer firing in between sees the task already finished.
                            parentCommunicationTask.setTaskDone(true);
                            parentCommunicationTask.getLifetimeTimer().cancel();

                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e("MyLog", "MessageController:run() - interrupt exception ", e);
                            }
                            parentCommunicationTask.invokeCallback();
                            //После завершения коммутационной задачи удаляем MessageTask
                            // из массива обрабатываемых задач
                            removeProcessingMessageTask(task);
                        }
                    }
                } else {
                    Log.e("MyLog", "MessageController:run() - Ошибка, порождающая задача MessageTask не найдена");
                }
            } catch (InterruptedException e) {
                Log.e("MyLog", "MessageController:run() - Ошибка чтения из очереди", e);
                break;
            }
        }

    }

    /** Заготовка завершения передачи, пока ничего не делает */
    private void finishTransmission(){
    }


   /**
    * Заготовка метода для контроля времени жизни задач из processingMessageTask.
    * Проверка не реализована: массив задач на удаление остаётся пустым
    */
    private synchronized void processingTimerTick(){
        // The array of tasks to delete is never filled, so the loop removes null ten times and no
        // task is dropped.
        if(!processingMessageTask.isEmpty()) {
            CommunicationTask messageTaskToDelete[] = new CommunicationTask[10];
            for(MessageTask task : processingMessageTask){
            }
            for (int i = 0;i < 10;i++){
                CommunicationTask task = messageTaskToDelete[i];
                processingMessageTask.remove(task);
            }
        }
    }

    private static synchronized void addProcessingMessageTask(MessageTask task){
        processingMessageTask.add(task);
    }

    private static synchronized void removeProcessingMessageTask(MessageTask task){
        processingMessageTask.remove(task);
    }



    /**
     * Добавление в массив MessageTask элемента. Cоздаётся объект CustomMessage инициатор записи в очередь sendingMessageQueue
     * а так же добавление задачи  MessageTask в массив обрабатываемых задач {@link MessageController#processingMessageTask}
     * @param task входящая MessageTask
     */
    public static void addNewMessageTask(MessageTask task){

        //Создание первого сообщения задачи и помещение его в очередь сообщений
        CustomMessage message = new CustomMessage(task);
        // The task is registered only if its first message was built with status "ok"; otherwise
        // no reply can be matched to it later.
        if(message.getStatus().equals("ok")) {
            BTController.sendingMessageQueue.add(message);
            addProcessingMessageTask(task);
        }
    }

    /**
     * Определение исходной MessageTask для принятого сообщения
     * Метод возвращает объект из {@link MessageController#processingMessageTask} исходную MessagetTask
     * @param message входящее сообщение
     * @return объект MessageTask из массива обрабатываемых задач, null если проверка не пройдена
     */
    private synchronized MessageTask __getInitialMessageTask(CustomMessage message){
        // This variant is not called from run(). The "type" key is read as a String, so comparing
        // it with the numbers 1 or 0 never succeeds and every path ends in an error log and null.
        try {
            JSONObject fullPayload = new JSONObject(message.getPayload());
            String messageType = fullPayload.getString("type");

            if (messageType.equals(1)) {

                int commTaskNum = fullPayload.getInt("ctn");

                if(!processingMessageTask.isEmpty()) {
                    for (MessageTask task : processingMessageTask) {
                        if (task.getParentCommTask().getNumber() == commTaskNum) {
                            boolean commTaskResult = fullPayload.getBoolean("res_ok");
                            if (commTaskResult) {
                                task.getParentCommTask().setResult("success");
                            } else {
                                task.getParentCommTask().setResult("fail");
                            }
                            return task;
                        }
                    }
                    Log.e("MyLog", "MessageController:getInitialMessageTask() - ошибка обработки ответа, задача с номером " + commTaskNum + " отстутсвует");
                }
                else
                    Log.e("MyLog", "MessageController:getInitialMessageTask() - ошибка обработки ответа, массив обрабатываемых сообщений пуст");
            }
            else if (messageType.equals(0)){
                Log.e("MyLog", "MessageController:getInitialMessageTask() - значение ключа 'type' = 'request' - не реализовано");
            }
            else
                Log.e("MyLog", "MessageController:getInitialMessageTask() - некорректное значение ключа 'type' в сообщении № " + message.getNumber());

            } catch (JSONException e) {
                Log.e("MyLog", "getInitialMessageTask() - JSON: exception occurred",e);
            }
        return null;
    }

    private static synchronized MessageTask getInitialMessageTask(CustomMessage message){

        // Returns null both when the list is empty and when no task number matches; run() then
        // only logs the message and drops it.
        if(!processingMessageTask.isEmpty()) {
            for(MessageTask task : processingMessageTask){
                if(task.getParentCommTask().getNumber() == message.getMessageCommTaskNum()){
                    return task;
                }
            }
            // The log prints the message number, not the task number that was searched for.
            Log.e("MyLog", "MessageController:getInitialMessageTask() - ошибка обработки ответа, задача с номером " + message.getNumber() + " отстутсвует");
        }
        else
            Log.e("MyLog", "MessageController:getInitialMessageTask() - ошибка обработки ответа, массив обрабатываемых MessageTask пуст");
        return null;
    }


}
