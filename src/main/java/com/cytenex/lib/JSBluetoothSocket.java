/*
 * Wraps one RFCOMM Bluetooth socket on its own looper thread and relays its traffic through a
 * CallbackHandler. connect() opens the socket by service UUID and only then starts the thread.
 * run() prepares a looper, creates the handler and begins a poll that reads any available bytes
 * every 100 ms. Writes are queued on that same handler, so they never overlap a read, and each
 * write reports to its own CallbackContext. close() shuts the socket, stops the looper and reports
 * onClose.
 */
package com.cytenex.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.apache.cordova.CallbackContext;

class JSBluetoothSocket extends Thread {
    /**
     * The Message.what code for a queued write.
     */
    public static final int ACTION_WRITE = 1;

    JSBluetoothSocket(BluetoothDevice bluetoothDevice, String uuid, JSBluetoothSocket.CallbackHandler callbackHandler) {
        this.bluetoothDevice = bluetoothDevice;
        this.uuid = uuid;
        this.callbackHandler = callbackHandler;
    }

    public interface CallbackHandler {
        void onError(String reason);
        void onData(byte[] bytes);
        void onClose();
    }

    public static class WriteData {
        public byte[] bytes;
        public CallbackContext callbackContext;
    }

    public Handler handler;
    /**
     * One poll passes on at most 255 bytes; any rest stays in the stream for the next poll.
     */
    byte[] buffer = new byte[255];
    CallbackHandler callbackHandler;
    String uuid;
    BluetoothSocket socket;
    BluetoothDevice bluetoothDevice;
    /**
     * Created in connect() over the socket's output stream; writes use the raw stream, and close()
     * shuts this writer too.
     */
    OutputStreamWriter outputStreamWriter;

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // Looper.prepare() throws if the thread already has a looper, so it runs only when none is
        // set.
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Bound to this thread's looper, so every write message and poll runs on the socket
        // thread.
        handler = new Handler() {
            public void handleMessage(Message inputMessage) {
                if(inputMessage.what == ACTION_WRITE) {
                    WriteData writeData = (WriteData) inputMessage.obj;
                    try {
                        socket.getOutputStream().write(writeData.bytes);
                    } catch (IOException e) {
                        // A failed write reports to that write's caller and then closes the whole
                        // socket.
                        writeData.callbackContext.error(e.getMessage());
                        close();
                        return;
                    }
                    writeData.callbackContext.success();
                }
            }
        };
        handler.post(readRunner);
        // Blocks until close() quits the looper.
        Looper.loop();
    }


    // Polls the socket for incoming data every 100 ms while it stays connected.
    private Runnable readRunner = new Runnable() {
        @Override
        public void run() {
            if (!JSBluetoothSocket.this.readData()) return;
            JSBluetoothSocket.this.handler.postDelayed(readRunner, 100);
        }
    };


    private boolean readData() {
        // A dropped link closes the socket and stops the poll by returning false.
        if (!socket.isConnected()) {
            this.close();
            return false;
        }
        try {
            // Checking available() first lets the poll skip read(), which would otherwise block
            // the thread and any queued write until data came.
            int bytesAvailable = socket.getInputStream().available();
            if (bytesAvailable > 0) {
                int bytesRead = socket.getInputStream().read(buffer);
                // Copies only the bytes actually read: a read of 12 bytes gives a 12-element
                // array, not 255.
                byte[] readBuff = new byte[bytesRead];
                for (int l = 0; l < bytesRead; ++l) {
                    readBuff[l] = buffer[l];
                }
                callbackHandler.onData(readBuff);
            }
        } catch (IOException e) {
            // A read error is reported, but the socket stays open and polling continues.
            callbackHandler.onError(e.getMessage());
        }
        return true;
    }


    /**
     * Closes the socket, then the writer. IOException is ignored and onClose is always called.
     * The looper is quit, which drops the pending poll and lets the thread end.
     */
    public void close() {
        try {
            this.socket.close();
            this.outputStreamWriter.close();
        } catch (IOException e) {
        }
        handler.getLooper().quit();
        callbackHandler.onClose();
    }


    public void write(WriteData writeData) {
        Message writeMessage = new Message();
        writeMessage.what = ACTION_WRITE;
        writeMessage.obj = writeData;
        // The write runs on the socket thread, between polls.
        handler.sendMessage(writeMessage);
    }


    protected void connect() throws IOException {
        socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(this.uuid));
        // Blocks until the link is up or fails with IOException.
        socket.connect();
        outputStreamWriter = new OutputStreamWriter(socket.getOutputStream());
        // The thread starts only after the socket and writer exist, so run() and the poll can use
        // them.
        this.start();
    }

}
