package com.torlatix.luna2.message;

/**
 * Holds the header fields of a single message; the comments give the JSON keys "ctn", "type" and
 * "res_ok" for the fields that have them.
 */
public class MessageInfo {
    //Предполагаемое число сообщений
    private int messagesNumTotal;

    //Номер принятого/отправленного сообщения
    private int messageNumCurrent;

    //Номер коммутационной задачи, по ключу "ctn"
    private int messageNumCommTask;

    //Тип сообщения, по ключу "type"
    private String messageType;

    //Результат выполнения задачи (с ошибкой или без), по ключу "res_ok"
    private int requestResultOk;

    //Код ошибки
    private int requestErrorCode;

    //Прикладная команда
    private String messageCommand;

    //Под-команды
    private String messageArgument;

    /**
     * Neither the result, error code, command nor argument has an accessor here, so only total,
     * current, task number and type can be read back from this class.
     */
    public int getMessagesNumTotal() {
        return messagesNumTotal;
    }

    public void setMessagesNumTotal(int messagesTotal) {
        this.messagesNumTotal = messagesTotal;
    }

    public int getMessageNumCurrent() {
        return messageNumCurrent;
    }

    public void setMessageNumCurrent(int messageCurrent) {
        this.messageNumCurrent = messageCurrent;
    }

    public int getMessageNumCommTask() {
        return messageNumCommTask;
    }

    public void setMessageNumCommTask(int messageCommTask) {
        this.messageNumCommTask = messageCommTask;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

}
