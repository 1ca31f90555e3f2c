/*
 * Encodes outgoing and decodes incoming frames made of a two-byte preheader, a JSON header and a
 * text payload. Byte 0 holds the header length and byte 1 the header checksum; the header's csd
 * and ld keys give the payload checksum and length, and getCheckSum computes both checksums. The
 * task-based constructor copies counters and payload from the parent communication task and builds
 * the frame, while the byte-array constructor parses a received buffer and reports the outcome in
 * status. A static counter numbers every instance, and print re-runs the frame checks for logging
 * without changing any field.
 */
package com.torlatix.luna2.message;

import static com.torlatix.luna2.Protocol.PREHEADER_SIZE;

import android.util.Log;

import com.torlatix.luna2.Json.JsonUtil;
import com.torlatix.luna2.Protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessage {
    public static final String CREATE = "create";
    public static final String DECODE = "decode";
    public static final String OK = "ok";
    public static final String ERROR = "error";
    public static final String ERROR_HR_CS_NOT_VALID = "headerCheckSumNotValid";
    public static final String ERROR_DATA_CS_NOT_VALID = "dataCheckSumNotValid";
    public static final String WAIT_NEXT_CHUNK = "wait";
    /**
     * Shared by every instance and by both constructors, so numbering runs across incoming and
     * outgoing messages alike, starting at 1.
     */
    private static int messageCurrentNumber = 1;
    // исходящие
    private int messagesTotal; // общее количество сообщений в задаче
    private int messageCurrent; // текущее сообщение в задаче
    private int messageCommTaskNum;  // номер созданной задачи, к которой относится сообщение
    private int messageType;  // тип сообщения
    private String messageCommand;  // команда (read/write)
    private String messageArgument;  // аргумент команды
    // входящие
    private int commTaskResultOk = Protocol.COMM_TASK_NO_RESULT_VALUE;  // флаг успешного окончания задачи
    private int commTaskErrorCode = Protocol.COMM_TASK_NO_ERROR_CODE_VALUE;  // код ошибки
    private byte[] message;
    /**
     * For received data this comes from receivedNumBytes and can be smaller than message.length;
     * decoding reads only up to it.
     */
    private int messageSize;  // фактический размер сообщения
    private String payload;  // полезное содержимое сообщения
    private String status;  // статус сообщения
    // служебные
    private final int number;  // номер сообщения


    //////////////////////////////////////////////////////////// конструкторы
    public CustomMessage(MessageTask messageTask) {
        status = CREATE;
        // формирование сообщения
        message = null;
        // параметры сообщения           ****       из задачи
        messagesTotal = messageTask.getParentCommTask().getNumTotalMessage();
        messageCurrent = messageTask.getParentCommTask().getNumCurrentMessage();
        messageCommTaskNum = messageTask.getParentCommTask().getNumber();
        messageType = messageTask.getParentCommTask().getType();
        payload = messageTask.getParentCommTask().getCurrentMessagePayload();
        // The number is taken and the counter advanced before building, so a failed build still
        // uses up a number.
        number = messageCurrentNumber;
        messageCurrentNumber++;
        createMessage();
        if (!status.equals(OK))
            Log.e("MyLog", "Message() - Error: сообщение № " + number + " создано с ошибкой");
    }

    // сообщение на основе принятого пакета данных - на входе
    public CustomMessage(byte[] item, int receivedNumBytes) {
        // Payload stays empty unless decoding reaches OK.
        payload = "";
        status = DECODE;
        messageSize = receivedNumBytes;
        message = item;
        number = messageCurrentNumber;
        messageCurrentNumber++;
        decodeMessage();
    }

    ////////////////////////////////////////////////////////////  вспомогательные методы

    // создаем сообщение к чтению
    private void createMessage() {
        // Builds "__" + JSON header + payload as US-ASCII, then overwrites the two placeholder
        // characters with the header length and the header checksum; a 60-character header with a
        // 10-character payload gives a 72-byte frame with byte 0 = 60.
        JSONObject jsonMainObj = new JSONObject();
        String jsonMessage = "";

        try {

            // csd is the wrapping byte sum of the ASCII payload and ld is its character count;
            // US-ASCII uses one byte per character, so both describe the same bytes.
            jsonMainObj.put("csd", getCheckSum(payload.getBytes(StandardCharsets.US_ASCII)));
            jsonMainObj.put("ld", payload.length());
            jsonMainObj.put("mc", messageCurrent);
            // A total of 0 is sent as 1, so the header never announces zero messages.
            jsonMainObj.put("mt", (messagesTotal == 0) ? 1 : messagesTotal);
            jsonMainObj.put("ctn", messageCommTaskNum);
            jsonMainObj.put("type", messageType);

            jsonMessage = jsonMainObj.toString();

            // добавляем 2 байта   - в начало сообщения - размер заголовка и его CS
            jsonMessage = "__" + jsonMessage + payload;

            // String length equals byte length because US-ASCII encodes one byte per character.
            messageSize = jsonMessage.length();
            byte[] tmpMessage = jsonMessage.getBytes(StandardCharsets.US_ASCII);

            // делаем рассчет CS и вставляем его в буфер
            byte b = getCheckSum(
                    Arrays.copyOfRange(tmpMessage, PREHEADER_SIZE, jsonMainObj.toString().length() + PREHEADER_SIZE));
            // The header length is cast to a byte and read back as unsigned, so only lengths up to
            // 255 can be represented.
            tmpMessage[0] = (byte) jsonMainObj.toString().length();
            tmpMessage[1] = b;

            message = tmpMessage;
            status = OK;

        } catch (JSONException e) {
            // On failure message stays null and status becomes ERROR, which the constructor then
            // logs.
            Log.d("MyLog", "createMessage() - JSON: exception occurred", e);
            status = ERROR;
        }

    }

    private void decodeMessage() {
        // будем искать приветственный заголовок
        byte[] tmpBytes = Arrays.copyOfRange(message, 0, 17);
        // The greeting is 17 characters, and only a packet that starts with it has it cut off, from
        // the data and from its size.
        if ("Hello from LUNA2!".equals(new String(tmpBytes))) {
            message = Arrays.copyOfRange(message, 17, message.length);
            messageSize -= 17;
        }

        // Arrays.copyOfRange zero-pads buffers shorter than the greeting, so they fail that
        // comparison without an exception; this check then catches frames lacking even the
        // preheader.
        if (message.length < PREHEADER_SIZE) {
            status = WAIT_NEXT_CHUNK;
            return;
        }

        // The mask reads the length as unsigned 0..255, matching the encoder's byte cast.
        int headerSize = message[0] & 0xFF;
        // корректность принятых данных
        if (headerSize + PREHEADER_SIZE > messageSize || headerSize + PREHEADER_SIZE > message.length) {
            // Both the declared size and the array must cover the preheader plus the whole header;
            // with a two-byte preheader, headerSize 60 needs at least 62 bytes, and anything
            // shorter waits for more data instead of failing.
            status = WAIT_NEXT_CHUNK;
            return;
        }

        byte headerCS = message[1];
        byte[] header = Arrays.copyOfRange(message, PREHEADER_SIZE, PREHEADER_SIZE + headerSize);
        // The header checksum covers only the JSON header bytes, not the preheader or the payload.
        byte calculatedHeaderCS = getCheckSum(header);

        if (calculatedHeaderCS != headerCS) {
            status = ERROR_HR_CS_NOT_VALID;
            Log.e("MyLog", "Message:decodeMessage() - Error: header's checksum is not valid" + " - CS in preheader: "
                    + headerCS + ", computed header checksum: " + calculatedHeaderCS);
            return;
        }

        String parsedHeader = new String(header);

        // разбираем JSON заголовок
        try {
            JSONObject jsonHeader;
            // Malformed JSON, or a missing ld, csd or type key, throws JSONException and ends with
            // status ERROR.
            jsonHeader = new JSONObject(parsedHeader);
            // проверка длины данных с заголовка
            int messageLenght = jsonHeader.getInt("ld");

            // The payload is not fully received yet; bytes past ld up to messageSize are accepted
            // and count toward the data checksum and payload.
            if (messageLenght + PREHEADER_SIZE + headerSize > messageSize) {
                status = WAIT_NEXT_CHUNK;
                return;
            }

            // чек-сумма данных
            byte messageCS = (byte) jsonHeader.getInt("csd");
            // Header fields are stored before the data checksum is checked, so they are set even
            // when status ends as ERROR_DATA_CS_NOT_VALID; optional keys keep their defaults when
            // absent.
            setMessageType(jsonHeader.getInt("type"));
            if (JsonUtil.isKeyExist(jsonHeader, "mt"))
                setMessagesTotal(jsonHeader.getInt("mt"));
            if (JsonUtil.isKeyExist(jsonHeader, "mc"))
                setMessageCurrent(jsonHeader.getInt("mc"));
            if (JsonUtil.isKeyExist(jsonHeader, "ctn"))
                setMessageCommTaskNum(jsonHeader.getInt("ctn"));
            if (JsonUtil.isKeyExist(jsonHeader, "ec"))
                setCommTaskErrorCode(jsonHeader.getInt("ec"));
            if (JsonUtil.isKeyExist(jsonHeader, "res_ok"))
                setCommTaskResultOk(jsonHeader.getInt("res_ok"));

            byte[] dataAfterHeader = Arrays.copyOfRange(message, PREHEADER_SIZE + headerSize, messageSize);
            byte calculatedMessageCS = getCheckSum(dataAfterHeader);

            if (calculatedMessageCS != messageCS) {
                status = ERROR_DATA_CS_NOT_VALID;
                Log.e("MyLog",
                        "Message:decodeMessage() - Error: data's checksum is not valid" + " - CS in header: "
                                + messageCS + ", computed data checksum: " + calculatedMessageCS);

                return;
            }

            // new String(byte[]) decodes with the platform default charset.
            payload = new String(dataAfterHeader);
            status = OK;

        } catch (JSONException e) {
            Log.e("MyLog", "decodeMessage() - JSON: exception occurred", e);
            status = ERROR;
        }
    }

    public void printJsonPayload() {
        try {
            // Parses the trimmed payload and walks its keys without using them, so the only output
            // is the error log when parsing fails.
            JSONObject jsonMainObj = new JSONObject(getPayload().trim());

            Iterator<String> jsonKeys = jsonMainObj.keys();

            while (jsonKeys.hasNext()) {
                String tmp = jsonKeys.next();
            }

        } catch (JSONException e) {
            Log.e("MyLog", "printJsonPayload() - JSON: exception occurred", e);
        }
    }

    public void print()  // распечатать сообщение
    {
        // Repeats the checks of decodeMessage on the stored bytes without changing any field, and
        // logs only parts that are incomplete or fail the data checksum; a bad header checksum
        // adds no log line.
        Log.d("MyLog", " ********** message № " + number + " **********");
        if (message != null) {
            // парсим сообщение
            int headerSize = message.length > 0 ? message[0] & 0xFF : 0;
            if (message.length < PREHEADER_SIZE || headerSize + PREHEADER_SIZE > messageSize
                    || headerSize + PREHEADER_SIZE > message.length) // нету даже заголовка
            {
                // When even the header is incomplete, the first messageSize bytes are logged as
                // text.
                byte[] headerBytes = Arrays.copyOf(message, messageSize);
                String header = new String(headerBytes);
                Log.e("MyLog", "print() - header is not complete" + " - header: " + header + "headerSize: " + headerSize);
            } else {
                byte headerCS = message[1];
                byte[] header = Arrays.copyOfRange(message, PREHEADER_SIZE, PREHEADER_SIZE + headerSize);
                byte calculatedHeaderCS = getCheckSum(header);

                boolean headerCsValid = calculatedHeaderCS == headerCS;
                String parsedHeader = new String(header);

                if (headerCsValid) {
                    try {
                        JSONObject jsonObject = new JSONObject(parsedHeader);

                        int messageLenght = jsonObject.getInt("ld");

                        if (messageLenght + PREHEADER_SIZE + headerSize > messageSize) {
                            byte[] payloadBytes = Arrays.copyOfRange(message, PREHEADER_SIZE + headerSize, messageSize);
                            String payload = new String(payloadBytes);
                            Log.e("MyLog", "print() - payload is not complete" + " - payload: " + payload);
                        } else {
                            byte messageCS = (byte) jsonObject.getInt("csd");

                            byte[] dataAfterHeader = Arrays.copyOfRange(message, PREHEADER_SIZE + headerSize, messageSize);
                            byte calculatedMessageCS = getCheckSum(dataAfterHeader);

                            boolean dataCsValid = calculatedMessageCS == messageCS;
                            String payload = new String(dataAfterHeader);

                            if (!dataCsValid)
                                Log.e("MyLog", "print() - payload: " + payload + "payload size: " + messageLenght + ", checksum is valid: " + dataCsValid);
                        }
                    } catch (JSONException e) {
                        Log.e("MyLog", "print() - JSON: exception occurred", e);
                    }
                }
            }
        } else
            Log.d("MyLog", "print() -  поле message не содержит данных");

        Log.d("MyLog", " ********** end message **********");
        Log.d("MyLog", " ");
    }


    ////////////////////////////////////////////////////////////  геттеры & сеттеры
    public byte[] getMessage() {
        return message;
    }

    public String getPayload() {
        return payload;
    }

    public int getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    public int getMessagesTotal() {
        return messagesTotal;
    }

    public void setMessagesTotal(int messagesTotal) {
        this.messagesTotal = messagesTotal;
    }

    public int getMessageCurrent() {
        return messageCurrent;
    }

    public void setMessageCurrent(int messageCurrent) {
        this.messageCurrent = messageCurrent;
    }

    public int getMessageCommTaskNum() {
        return messageCommTaskNum;
    }

    public void setMessageCommTaskNum(int messageCommTaskNum) {
        this.messageCommTaskNum = messageCommTaskNum;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getCommTaskResultOk() {
        return commTaskResultOk;
    }

    public void setCommTaskResultOk(int commTaskResultOk) {
        this.commTaskResultOk = commTaskResultOk;
    }

    public int getCommTaskErrorCode() {
        return commTaskErrorCode;
    }

    public void setCommTaskErrorCode(int commTaskErrorCode) {
        this.commTaskErrorCode = commTaskErrorCode;
    }

    public void delete() {
    }

    public static byte getCheckSum(byte[] item) {
        // Sums with byte wraparound modulo 256: 100 + 100 gives -56, and adding another 100 gives
        // 44, the same as 300 mod 256; an empty array gives 0.
        byte CS = 0;
        for (byte anItem : item) {
            CS += anItem;
        }
        return CS;
    }


}
