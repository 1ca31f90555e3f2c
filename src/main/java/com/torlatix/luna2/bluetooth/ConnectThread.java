/*
 * Opens an RFCOMM connection to one device on its own thread and, once the link is up, starts a
 * ReceiveThread and a SendThread on the same socket. The constructor only creates the socket, and
 * run() does the blocking connect and reports the result through the callbacks. closeConnection()
 * stops both workers and closes the socket. It is called after a failed connect and from
 * BTController.disconnect().
 */
package com.torlatix.luna2.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.torlatix.luna2.customCallbacks.CustomCallbacks;

import java.io.IOException;

@SuppressLint("MissingPermission")
public class ConnectThread extends Thread {
    private BluetoothSocket bluetoothSocket = null;
    /**
     * Static, so each new ConnectThread replaces the callbacks seen by every instance.
     */
    private static CustomCallbacks callbacks;
    private static final String UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private boolean isConnectionExisted = false;
    private BluetoothAdapter bluetoothAdapter;

    public ConnectThread(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, CustomCallbacks callbacks) {
        ConnectThread.callbacks = callbacks;
        isConnectionExisted = false;
        this.bluetoothAdapter = bluetoothAdapter;
        // If creation fails the field stays null, which run() treats as a failed connect.
        try {
            // создаём RFCOMM сокет для подключения к устройству
            bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public ReceiveThread getReceiveThread() {
        return receiveThread;
    }

    public SendThread getSendThread() {
        return sendThread;
    }

    // подключение к устройству и запуск потоков приёма/отправки
    @Override
    public void run() {

        try {
            callbacks.cbShowToast("Идёт подключение к устройству...");
            Log.i("MyLog", "ConnectThread:run() - Идёт подключение к устройству...");
            // A socket that could not be made fails as a connect does.
            if (bluetoothSocket == null) {
                throw new IOException("RFCOMM socket was not created");
            }
            // Blocks until the link is made or fails; an IOException here skips the worker threads
            // and jumps to the catch.
            bluetoothSocket.connect();
            BTController.setConnected(true);


            // запускаем поток чтения принятых данных
            receiveThread = new ReceiveThread(bluetoothSocket, callbacks);
            receiveThread.start();
            // создаем поток отправки данных
            sendThread = new SendThread(bluetoothSocket);
            sendThread.start();

            // Marks that a link existed, so closeConnection() shows its lost-connection toast only
            // after a real connection.
            isConnectionExisted = true;
            callbacks.cbShowToast("Соединение установлено");
            Log.i("MyLog", "ConnectThread:run() - Соединение установлено");
            callbacks.cbIsDeviceConnected(true);
        } catch (IOException e) {
            e.printStackTrace();
            callbacks.cbShowToast("Не удалось установить соединение");
            Log.e("MyLog", "ConnectThread:run() - Не удалось установить соединение");
            callbacks.cbIsDeviceConnected(false);
            // Both worker fields are still null after a failed connect, so only the socket gets
            // closed.
            closeConnection();
        }
    }

    public void closeConnection() {
        try {
            // Each step has a null check, so this works after a partial start or a second call; an
            // IOException from closing the socket skips the flag reset and toast below.
            if (receiveThread != null) {
                receiveThread.close();
            }
            if (sendThread != null) {
                sendThread.close();
            }

            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                Log.i("MyLog", "ConnectThread:closeConnection() - Bluetooth сокет закрыт");
            }
            BTController.setConnected(false);

            if (isConnectionExisted) {
                callbacks.cbShowToast("Соединение с устройством прервано");
                // Cleared so a repeated close does not show the toast again.
                isConnectionExisted = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
