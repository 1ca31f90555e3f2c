/*
 * Writes to the socket's output stream in two ways. run() drains BTController's sending queue,
 * writing each message's bytes in queue order, while sendMessage() writes the given bytes at once
 * on the caller's thread. close() stops the loop and closes the stream.
 */
package com.torlatix.luna2.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.torlatix.luna2.message.CustomMessage;

import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("MissingPermission")
public class SendThread extends Thread {
    private OutputStream outputStream;
    private BluetoothSocket bluetoothSocket;

    public SendThread(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
        try {
            Log.i("MyLog", "SendThread:run() - outputStream");
            outputStream = bluetoothSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("MyLog", "SendThread() - Error: Не удалось получить выходной поток...");
        }
    }

    @Override
    public void run() {
        CustomMessage message;
        Log.i("MyLog", "SendThread:run() - thread is started");
        // The loop ends after a write failure or an interrupt, which close() sends.
        while (true) {
            try {
                // Blocks while the queue is empty, and messages go out one at a time.
                message = BTController.getSendingMessageQueue().take();
                outputStream.write(message.getMessage());
                // A message is deleted only after its bytes were written.
                message.delete();
            } catch (InterruptedException e) {
                Log.e("MyLog", "SendThread:run() - Error queue exception", e);
                break;
            } catch (IOException e) {
                Log.e("MyLog", "SendThread:run() - Error occurred when write to outputStream...is lost connection?", e);
                // A failed write also closes the stream, so the loop does not retry on a broken
                // link.
                close();
                break;
            }
        }
    }

    /**
     * A failed write is only logged; the caller gets no result or exception.
     */
    public void sendMessage(byte[] message) {
        try {
            outputStream.write(message);
            Log.d("MyLog", "SendThread:sendMessage() - message is sent...");
        } catch (IOException e) {
            Log.e("MyLog", "SendThread:sendMessage() - Error while message is sending...", e);
        }
    }

    public void close() {
        // wakes run() from its wait on the queue, so the thread ends with the link
        interrupt();
        try {
            outputStream.close();
            Log.i("MyLog", "SendThread:close() - output thread is closing...");
        } catch (IOException e) {
            Log.e("MyLog", "SendThread:close() - Error occurred when closing outputStream...", e);
        }
    }
}
