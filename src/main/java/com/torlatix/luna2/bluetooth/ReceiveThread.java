/*
 * Reads raw bytes from the socket and rebuilds whole messages from chunks that may arrive split.
 * Each read is appended to a 4096-byte staging buffer, and a CustomMessage is parsed from
 * everything held so far. A status of wait means more bytes are needed; any other status ends the
 * message, which then goes into BTController's received queue. A 1000 ms timer, restarted on each
 * chunk, drops a partial message when no further chunk follows, and its first firing also reports
 * the connection as established.
 */
package com.torlatix.luna2.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.torlatix.luna2.customCallbacks.CustomCallbacks;
import com.torlatix.luna2.message.CustomMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ReceiveThread extends Thread {
    private InputStream inputStream;
    private CustomCallbacks callbacks;
    private BluetoothSocket bluetoothSocket;
    /**
     * Number of bytes held in the staging buffer; the timer thread also resets it to zero.
     */
    private int totalSize = 0;
    private Timer clearTimer;
    private boolean isDeviceConnected = false;

    public ReceiveThread(BluetoothSocket bluetoothSocket, CustomCallbacks callbacks) {
        this.callbacks = callbacks;
        this.bluetoothSocket = bluetoothSocket;
        try {
            inputStream = bluetoothSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MyLog", "ReceiveThread() - Error: Не удалось получить входной поток");
        }
    }

    @Override
    public void run() {
        byte[] tempBuffer = new byte[4096];
        byte[] splitterBuffer = new byte[4096];
        CustomMessage message;

        Log.i("MyLog", "ReceiveThread:run() - thread is started...");
        while (true) {
            try {
                // A failed read throws IOException, which ends the loop through the catch below.
                int amountBytes = inputStream.read(tempBuffer); // read bluetooth
                // Every read that brought bytes is kept, however short.
                if (amountBytes > 0) {
                    // A nonzero count means a partial message is pending and its timer has not yet
                    // fired, so that timer is stopped before a new one replaces it.
                    if (totalSize != 0) { // если чанк принят не первым
                        clearTimer.cancel();
                        clearTimer.purge();
                    }

                    // стартуем таймер ожидания принятия следующего чанка
                    // если в течении 1000мс не пришёл следующий чанк - то очищаем промежуточное хранилище
                    clearTimer = new Timer();
                    clearTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            clearTimerTick();
                        }
                    }, 1000);

                    // Past 4096 bytes the held bytes are dropped and the new chunk starts the
                    // buffer again: 4000 held plus 200 read gives 4200, so the 200 bytes are
                    // copied to index 0.
                    if (totalSize + amountBytes > splitterBuffer.length) {
                        Log.e("MyLog", "ReceiveThread:run() - Error: промежуточный буфер переполнен, буфер очищен");
                        totalSize = 0;
                    }

                    System.arraycopy(tempBuffer, 0, splitterBuffer, totalSize, amountBytes); // from tempBuffer starting 0 copy amountBytes long into splitterBuffer from index totalSize
                    // создаём объект сообщения на основе данных, уже имеющихся в буфере сообщения
                    totalSize += amountBytes;

                    // Parses from the start of the buffer up to totalSize each time, so a message
                    // split over three reads is parsed three times.
                    message = new CustomMessage(splitterBuffer, totalSize);

                    if (message.getStatus().equals("wait")) {
                        Log.d("MyLog", "ReceiveThread:run() - сообщение принято не полностью, байт в промежуточном буфере: " + totalSize);
                        // Only the partial parse is discarded; its bytes stay in the buffer for
                        // the next read.
                        message.delete();
                    } else { // статус сообщения complete
                        // Reset before queuing so the next read starts a new message; the timer is
                        // stopped since nothing is pending.
                        totalSize = 0;
                        clearTimer.cancel();
                        clearTimer.purge();
                        Log.d("MyLog", "ReceiveThread:run() - сообщение принято полностью");
                        message.print();

                        if (message.getStatus().equals("headerCheckSumNotValid") ||
                                (message.getStatus().equals("dataCheckSumNotValid"))) {
                            Log.e("MyLog", "ReceiveThread:run() - Error: контрольные суммы заголовка/данных не сошлись - запрос ретрансмиссии");
                        }
                        // Messages with bad checksums are queued too; put() waits while the queue
                        // already holds 5.
                        BTController.getReceivedMessageQueue().put(message);
                    }
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                Log.e("MyLog", "ReceiveThread:run() - Error occurred when read inputStream...is lost connection?");
                close();
                break;
            }
        }
    }

    /**
     * Runs on the Timer's own thread. isDeviceConnected makes the connected report happen once
     * until close() clears it.
     */
    private void clearTimerTick() {
        if(!isDeviceConnected) {
            isDeviceConnected = true;
            callbacks.cbShowToast("Соединение установлено");
            callbacks.cbIsDeviceConnected(true);
            Log.d("MyLog", "ConnectThread:run() - Соединение установлено");
        }
        totalSize = 0;
        Log.d("MyLog", "clearTimerTick() - интервал ожидания следующего чанка истек, промежуточный буфер очищен");
    }

    /**
     * Reports the disconnect and closes the input stream; the flag reset lets a later timer tick
     * report a connection again.
     */
    public void close() {
        callbacks.cbIsDeviceConnected(false);
        callbacks.cbShowToast("Соединение с устройством прервано...");
        isDeviceConnected = false;
        try {
            inputStream.close();
            Log.i("MyLog", "ReceiveThread:close() - thread is closed");
        } catch (IOException e) {
            Log.e("MyLog", "ReceiveThread:close() - Error occurred when inputStream is closed", e);
        }
    }
}
