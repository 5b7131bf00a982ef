/*
 * Wraps one RFCOMM connection: connect opens it on the caller's thread and then starts this
 * thread. The thread's looper polls for incoming bytes every 100 ms and runs queued writes and the
 * close, so all socket I/O after connecting happens on one thread. Results flow out through
 * CallbackHandler, data and errors from this thread and close on the UI thread.
 */
package com.cytenex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cytenex.lib.LibPlugin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.apache.cordova.CallbackContext;

/**
 * Each socket owns a thread with its own Looper, where read polling, writes and close run.
 */
class JSBluetoothSocket extends Thread {
	BluetoothDevice bluetoothDevice;
	BluetoothSocket socket;
	OutputStreamWriter outputStreamWriter;
	/**
	 * volatile so that connect, spinning on another thread, sees the handler as soon as run
	 * assigns it.
	 */
	public volatile Handler handler;
	/**
	 * Each read takes at most 255 bytes, so a larger burst is delivered over several polls.
	 */
	byte[] buffer = new byte[255];
	String uuid;
	CallbackHandler callbackHandler;

	public static final int ACTION_WRITE = 1;
	public static final int ACTION_CLOSE = 2;

	public static class WriteData {
		public byte[] bytes;
		public CallbackContext callbackContext;
	}

	JSBluetoothSocket(BluetoothDevice device, String uuid, CallbackHandler callbackHandler) {
		this.bluetoothDevice = device;
		this.uuid = uuid;
		this.callbackHandler = callbackHandler;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void run() {

		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		// The no-argument Handler binds to this thread's looper, prepared just above.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == ACTION_WRITE) {
					WriteData writeData = (WriteData) msg.obj;
					try {
						// Writes to the raw output stream, not to outputStreamWriter; on failure
						// the error goes to the caller and a close is queued behind this message.
						socket.getOutputStream().write(writeData.bytes);
					} catch (IOException e) {
						writeData.callbackContext.error(e.getMessage());
						JSBluetoothSocket.this.close();
						return;
					}

					writeData.callbackContext.success();
				} else if (msg.what == ACTION_CLOSE) {
					try {
						outputStreamWriter.close();
						if (socket.isConnected()) {
							socket.close();
						}
					} catch (IOException e) {
					}

					LibPlugin.Get().cordova.getActivity().runOnUiThread(() -> {
						callbackHandler.onClose();
					});
					// Quitting the looper makes run return and ends the thread, and messages still
					// queued are dropped.
					Looper.myLooper().quit();
				}
			}
		};

		// start polling for incoming data
		handler.post(readRunner);

		Looper.loop();
	}

	private Runnable readRunner = new Runnable() {
		@Override
		public void run() {
			boolean shouldRepeat = JSBluetoothSocket.this.readData();

			if (shouldRepeat) {
				// repeat every 100 ms
				JSBluetoothSocket.this.handler.postDelayed(readRunner, 100);
			}
		}
	};

	/**
	 * Read errors are reported but polling continues; only a lost connection closes the socket and
	 * stops the loop.
	 */
	private boolean readData() {
		boolean shouldRepeat = true;
		if (this.socket.isConnected()) {
			try {
				int available = this.socket.getInputStream().available();
				if (available > 0) {
					int size = this.socket.getInputStream().read(this.buffer);
                    // read may return fewer bytes than the buffer holds, so the copy is sized to
                    // what it actually returned.
                    byte[] data = new byte[size];
                    for (int i = 0; i < size; i++) {
                    	data[i] = this.buffer[i];
                    }
                    
					this.callbackHandler.onData(data);
				}

			} catch (IOException e) {
				this.callbackHandler.onError(e.getMessage());
			}
		} else {
			this.close();
			shouldRepeat = false;
		}

		return shouldRepeat;
	}

	public void close() {
		// message close action
		handler.sendEmptyMessage(ACTION_CLOSE);
	}

	public void write(WriteData writeData) {
		// message write action
		Message message = new Message();
		message.what = ACTION_WRITE;
		message.obj = writeData;

		handler.sendMessage(message);
	}

	protected void connect() throws IOException {
		// Blocks until the link is up or throws, and fromString throws IllegalArgumentException
		// when the string is not a valid UUID.
		this.socket = this.bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(this.uuid));
		this.socket.connect();
		this.outputStreamWriter = new OutputStreamWriter(this.socket.getOutputStream());

		// start handler thread
		this.start();
		// write and close go through the handler, which the thread creates first thing
		while (this.handler == null) {
			Thread.yield();
		}
	}

	public interface CallbackHandler {
		void onError(String error);
		void onData(byte[] data);
		void onClose();
	}
}
