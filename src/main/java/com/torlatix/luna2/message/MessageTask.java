package com.torlatix.luna2.message;

import android.util.Log;

import com.torlatix.luna2.communicationTask.CommunicationTask;

/**
 * Объект, создаваемый при создании коммутационной задачи и используемый для порождения экземпляров CustomMessage
 * Введён для посроения иерархии от коммутационной задачи к сообщениям (которые вызывают
 * decodePayload для обработки входящих сообщений).
 */
public class MessageTask {

    //Коммутационная задача, породившая MessageTask
    private CommunicationTask parentCommuncationTask;

    //Принятые (полученные от устройства) данные
    private String receivedData;

    /**
     * Текущее отправленное сообщение задачи
     */
    private CustomMessage currentMessage;

    /**
     * This field uses a boxed Boolean and is not read by any method shown here.
     */
    private Boolean isMessageTaskDone = false;

    /**
     * The constructor hands this object to MessageController before it is fully set up. The first
     * CustomMessage is built from it right away, so the parent task must be set first, as it is
     * here.
     */
    public MessageTask(CommunicationTask parentCommuncationTask) {
        this.parentCommuncationTask = parentCommuncationTask;
        //Отправка первого сообщения и добавление текущего объекта к массиву обрабатываемых задач в контроллере сообщений
        MessageController.addNewMessageTask(this);
    }

    public CommunicationTask getParentCommTask() {
        return parentCommuncationTask;
    }

    /** Возвращает ссылку на текущее сообщение */
    public CustomMessage getCurrentMessage() {
        return currentMessage;
    }

    /** Передача в метод ссылки на текущее сообщение */
    public void setCurrentMessage(CustomMessage message) {
        this.currentMessage = message;
    }


    /**
     * finalize() is deprecated and may run late or never; it only logs, so do not rely on it to
     * mark the end of a task.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d("MyLog", "MessageTask:finalize() - MessageTask is deleted");
        super.finalize();
    }

}
