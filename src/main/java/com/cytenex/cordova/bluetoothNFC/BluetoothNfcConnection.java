/*
 * Manages one BLE link to a card reader: activate() connects GATT, detects the reader, enables its
 * notifications, installs card listeners and authenticates, then fires the connect listener.
 * Escape commands and APDUs each go out one at a time, guarded by a held flag, inside a 4000 ms
 * RejectAfterTimeout, and a failure can tear the link down through disconnect(). Card-status
 * events drive UID reads that reach the tag listener, while getAtr() powers the card so the ATR
 * listener gets its answer. The connected, powerState, gettingAtr and cardStatus fields are shared
 * state that the public calls check before acting.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.util.Log;

import com.obvario.bluetooth.BluetoothReader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;

import java.util.Arrays;

import org.apache.cordova.CordovaInterface;

class BluetoothNfcConnection {
	private static final String TAG = "BluetoothNfcConnection";
	private CordovaInterface cordova;
	private Handler handler;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Shared by connectToDevice and detectReader; its connection-state listener is set twice,
	 * first to learn the connect result and later in activate to drop the link on a failure
	 * status.
	 */
	private BluetoothReaderGattCallback bluetoothGattCallback = new BluetoothReaderGattCallback();
	private BluetoothReaderManager bluetoothReaderManager = new BluetoothReaderManager();
	/**
	 * Set in activate once notifications are enabled, before authentication finishes; cleared by
	 * disconnect.
	 */
	private boolean connected = false;
	/**
	 * True only after an auto-polling start command succeeded and until a stop succeeds or
	 * disconnect runs.
	 */
	private boolean powerState = false;
	/**
	 * True from getAtr's powerOnCard call until the ATR callback fires; while set, powerOn,
	 * powerOff and getAtr do nothing.
	 */
	private boolean gettingAtr = false;
	/**
	 * Last value from the card-status listener; getAtr proceeds only when it is 2.
	 */
	private int cardStatus = 0;
	/**
	 * Each flag allows one pending command of its kind, because each kind waits on a single
	 * response-listener slot on the reader.
	 */
	private boolean escapeCommandHeld = false;
	private boolean apduHeld = false;
	private OnConnectListener onConnectListener;
	private OnDisconnectListener onDisconnectListener;
	private OnTagListener onTagListener;
	private OnAtrListener onAtrListener;
	private BluetoothReader bluetoothReader;
	/**
	 * The start and stop commands differ only in their last byte, 0x01 versus 0x00.
	 */
	private static final byte[] AUTO_POLLING_START = {
			(byte) 0xE0, 0x00, 0x00, 0x40, 0x01
	};
	private static final byte[] AUTO_POLLING_STOP = {
			(byte) 0xE0, 0x00, 0x00, 0x40, 0x00
	};
	/**
	 * Sent on card arrival; the reply is the ID followed by two status bytes.
	 */
	private static final byte[] GET_UID = {
			(byte) 0xFF,
			(byte) 0xCA,
			0x00,
			0x00,
			0x00
	};

	/**
	 * The Handler is passed to every RejectAfterTimeout call in this class.
	 */
	BluetoothNfcConnection(CordovaInterface cordova) {
		this.cordova = cordova;
		this.handler = new Handler();
	}

	/**
	 * Runs even when nothing is connected and always fires the disconnect listener, so
	 * connectToDevice's call to it raises that event on every activate.
	 */
	public void disconnect() {
		if(bluetoothGatt!=null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		if(bluetoothReader!=null) {
			bluetoothReader.setOnEscapeResponseAvailableListener(null);
			bluetoothReader.setOnResponseApduAvailableListener(null);
			bluetoothReader.setOnCardStatusChangeListener(null);
			bluetoothReader.setOnAuthenticationCompleteListener(null);
			bluetoothReader.setOnEnableNotificationCompleteListener(null);
			bluetoothReader = null;
		}
		connected = false;
		powerState = false;
		if(onDisconnectListener!=null) {
			onDisconnectListener.onDisconnected();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Relies on bluetoothGatt being non-null whenever connected is true.
	 */
	public String getConnectedAddress() throws Exception {
		if(!connected) {
			throw new Exception("Not connected!");
		}
		return bluetoothGatt.getDevice().getAddress();
	}

	public String getConnectedName() throws Exception {
		if(!connected) {
			throw new Exception("Not connected!");
		}
		return bluetoothGatt.getDevice().getName();
	}

	public void setOnConnectListener(OnConnectListener onConnect) {
		onConnectListener = onConnect;
	}

	public void setOnDisconnectListener(OnDisconnectListener onDisconnect) {
		onDisconnectListener = onDisconnect;
	}

	public void setOnTagListener(OnTagListener onTag) { onTagListener = onTag; }

	public void setOnAtrListener(OnAtrListener onAtr) { onAtrListener = onAtr;}

	/**
	 * Code 0 maps to an empty string and any code not listed maps to "Unknown error."
	 */
	private String getErrorString(int errorCode) {
		return	errorCode==0? "":
				errorCode==1? "The checksum is invalid.":
				errorCode==2? "The data length is invalid.":
				errorCode==3? "The command is invalid.":
				errorCode==4? "The command ID is unknown.":
				errorCode==5? "The card operation failed.":
				errorCode==6? "Authentication is required.":
				errorCode==7? "The battery is low.":
				errorCode==1000? "Error characteristic is not found.":
				errorCode==1001? "Write command to reader is failed.":
				errorCode==1002? "Timeout.":
				errorCode==8? "Authentication is failed.":
				errorCode==1005? "Undefined error.":
				errorCode==1006? "Received data error.":
				errorCode==1007? "The command failed.":
					"Unknown error.";
	}

	/**
	 * On rejection, disconnectOnFail true tears the link down and passes the rejection on, while
	 * false turns the failure into a null result. Either way the final step clears the listener,
	 * if the reader still exists, and the held flag, so the next command can run; an early
	 * rejection for not connected or busy skips both steps and leaves the flag untouched.
	 */
	private Promise sendEscapeCommand(byte[] command, boolean disconnectOnFail) {
		if(!connected)
			return Promise.rejected(new Exception("Not connected."));
		if(escapeCommandHeld)
			return Promise.rejected(new Exception("Cannot execute escape command while anotehr one is in transit."));
		return Promise.RejectAfterTimeout(new Promise((Promise p) -> {
			escapeCommandHeld = true;
			bluetoothReader.setOnEscapeResponseAvailableListener((BluetoothReader reader, byte[] response, int errorCode) -> {
				Log.d(TAG, "setOnEscapeResponseAvailableListener: "+errorCode);
				if(errorCode==0) {
					p.fulfill(response);
				} else {
					p.reject(new Exception(getErrorString(errorCode)));
				}
			});
			// A false return means nothing was sent, so rejecting here avoids waiting the full
			// 4000 ms for a reply that cannot come.
			if(!bluetoothReader.transmitEscapeCommand(command)) {
				p.reject(new Exception("Not connected."));
			}
		}), 4000L, handler).onRejected((Object v) -> {
			Log.d(TAG, "sendEscapeCommand (rejected) "+((Exception)v).toString());
			if(disconnectOnFail) {
				disconnect();
				return Promise.rejected(v);
			}
			return Promise.fulfilled(null);
		}).thenFinally((Object v) -> {
			// the reader is gone if a failure already disconnected it
			if(bluetoothReader!=null) {
				bluetoothReader.setOnEscapeResponseAvailableListener(null);
			}
			escapeCommandHeld = false;
			return v;
		});
	}

	/**
	 * Disconnects on failure; used by setSleepMode, powerOn and powerOff.
	 */
	private Promise sendEscapeCommand(byte[] command) {
		return sendEscapeCommand(command, true);
	}

	/**
	 * Public; the card-status listener calls it with false so a failed UID read keeps the link.
	 */
	public Promise sendApduCommand(byte[] command, boolean disconnectOnFail) {
		if(!connected)
			return Promise.rejected(new Exception("Not connected."));
		if(apduHeld) {
			return Promise.rejected(new Exception("Cannot execute an ADPU while another one is in transit."));
		}
		return Promise.RejectAfterTimeout(new Promise((Promise p) -> {
			apduHeld = true;
			bluetoothReader.setOnResponseApduAvailableListener((BluetoothReader reader, byte[] apdu, int errorCode) -> {
				// Cleared on the first callback so a later callback does not reach this settled
				// promise.
				bluetoothReader.setOnResponseApduAvailableListener(null);
				Log.d(TAG, "setOnResponseApduAvailableListener: "+errorCode);
				if(errorCode==0) {
					p.fulfill(apdu);
				} else {
					p.reject(new Exception(getErrorString(errorCode)));
				}
			});
			if(!bluetoothReader.transmitApdu(command)) {
				bluetoothReader.setOnResponseApduAvailableListener(null);
				p.reject(new Exception("Not connected."));
			}
		}), 4000L, handler).onRejected((Object v) -> {
			Log.d(TAG, "sendApduCommand (rejected) "+((Exception)v).toString());
			if(disconnectOnFail) {
				disconnect();
				return Promise.rejected(v);
			}
			return Promise.fulfilled(null);
		}).thenFinally((Object v) -> {
			// the reader is gone if a failure already disconnected it
			if(bluetoothReader!=null) {
				bluetoothReader.setOnResponseApduAvailableListener(null);
			}
			apduHeld = false;
			return v;
		});
	}

	public Promise sendApduCommand(byte[] command) {
		return sendApduCommand(command, true);
	}

	/**
	 * Called from activate after the reader is stored; these two listeners stay until disconnect
	 * drops the reader.
	 */
	private void addListenersToReader() {
		bluetoothReader.setOnAtrAvailableListener((BluetoothReader reader, byte[] atr, int errorCode)-> {
			// The ATR reaches the listener only when getAtr asked for it; gettingAtr is cleared on
			// every callback, errors included, so getAtr can run again.
			if(atr!=null && onAtrListener!=null && gettingAtr) {
				onAtrListener.onAtr(atr);
			}
			gettingAtr = false;
			if(atr!=null) {
				for (int i = 0; i < atr.length; i++) {
					// Masking with 0xFF logs each byte as an unsigned value from 0 to 255.
					Log.d(TAG, "ATR: " + (atr[i] & 0xFF));
				}
			}
			Log.d(TAG, "ATR ERR: "+errorCode);
		});
		bluetoothReader.setOnCardStatusChangeListener((BluetoothReader bluetoothReader, int newStatus) -> {
			cardStatus = newStatus;
			Log.d(TAG, "Card status changed: "+newStatus);
			// status 2: a card is present
			if(newStatus==2 && onTagListener!=null) {
				// If another APDU is pending this rejects before the timeout wrapper, so the error
				// branch runs, not the null check.
				sendApduCommand(GET_UID, false)
					.then(v -> {
						// a failed UID read gives null and no tag event
						if(v == null) {
							return null;
						}
						byte[] tagId = (byte[])v;
						// strip the two status bytes from the response
						tagId = Arrays.copyOfRange(tagId, 0, tagId.length - 2);
						onTagListener.onTag(tagId);
						return null;
				},
				error -> {
					Log.d(TAG, "Some kind of error.");
					return null;
				});
			}
		});
	}

	/**
	 * Fulfills with null on error code 0, otherwise rejects with the code; the key is a fixed
	 * string encoded with the platform default charset.
	 */
	private Promise authenticate() {
		return new Promise((Promise p) -> {
			bluetoothReader.setOnAuthenticationCompleteListener((reader, errorCode) -> {
				if(errorCode==0) {
					p.fulfill(null);
				} else {
					p.reject(new Exception("Unable to authenticate, got error code: "+errorCode));
				}
			});
			bluetoothReader.authenticate("ACR1255U-J1 Auth".getBytes());
		});
	}

	/**
	 * Fulfills with whatever the detection listener delivers, which activate casts to
	 * BluetoothReader, then removes that listener; needs the bluetoothGatt set by connectToDevice
	 * and has no timeout of its own.
	 */
	private Promise detectReader() {
		return (new Promise((Promise p) -> {
			bluetoothReaderManager.setOnReaderDetectionListener(p::fulfill);
			bluetoothReaderManager.detectReader(bluetoothGatt, bluetoothGattCallback);
		})).then((Object v) -> { bluetoothReaderManager.setOnReaderDetectionListener(null); return v; });
	}

	private Promise activateReader(BluetoothReader bluetoothReader) {
		// Every reader needs its notifications enabled before use.
		return new Promise((Promise p) -> {
			// Removes itself on the first call, then fulfills with the same reader so activate can
			// store it.
			bluetoothReader.setOnEnableNotificationCompleteListener((BluetoothReader reader, int status) -> {
				bluetoothReader.setOnEnableNotificationCompleteListener(null);
				if (status != BluetoothGatt.GATT_SUCCESS) {
					p.reject(new Exception("The device is unable to set notification!"));
				} else {
					p.fulfill(bluetoothReader);
				}
			});
			bluetoothReader.enableNotification(true);
		});
	}

	/**
	 * Drops any earlier link, waits for permissions and enabled Bluetooth, then resolves the
	 * device by address. The state listener clears itself on first call and fulfills whenever
	 * status is GATT_SUCCESS.
	 */
	private Promise connectToDevice(String deviceAddress) {
		disconnect();
		return BluetoothNfcHelper.Get().enableBluetooth().then((Object value) -> {
			BluetoothManager bluetoothManager = (BluetoothManager)value;
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if(bluetoothAdapter==null) {
				return Promise.rejected(new Exception("BluetoothAdapter is null."));
			}
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
			if(device==null) {
				return Promise.rejected(new Exception("Device cannot be connected to."));
			}
			Promise promise = new Promise((Promise p) -> {
				bluetoothGattCallback.setOnConnectionStateChangeListener((BluetoothGatt _bluetoothGatt, int status, int newState) -> {
					bluetoothGattCallback.setOnConnectionStateChangeListener(null);
					if(status==BluetoothGatt.GATT_SUCCESS) {
						p.fulfill(null);
					} else {
						p.reject(new Exception("Failed to connected. Status: "+status));
					}
				});
				// Stored at once so the timeout path and detectReader can use it; autoConnect
				// false requests a direct connection.
				bluetoothGatt = device.connectGatt(this.cordova.getActivity(), false, bluetoothGattCallback);
			});
			// Gives up after 5000 ms. The half-open GATT link is disconnected and closed, and the
			// reason is wrapped in an "Unable to connect" error.
			promise = Promise.RejectAfterTimeout(promise, 5000L, this.handler).onRejected((Object v)-> {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;
				if(v instanceof Exception) {
					return Promise.rejected(new Exception("Unable to connect: " + v.toString()));
				} else {
					return Promise.rejected(new Exception("Unable to connect: " + v));
				}
			});
			return  promise;
		});
	}

	/**
	 * Runs connect, detect, notification setup and authentication in that order; any rejection
	 * skips the later steps and reaches the caller. connected is set and card listeners installed
	 * before authentication, so if authentication fails connected stays true and the connect
	 * listener is not called.
	 */
	public Promise activate(String deviceAddress) {
		return connectToDevice(deviceAddress).then((Object v) -> {
			return detectReader();
		}).then((Object bluetoothReaderObj) -> {
			bluetoothGattCallback.setOnConnectionStateChangeListener((_a, status, newState) -> {
				// From here on a GATT_FAILURE or status 8 state change drops the link; other
				// changes are ignored.
				if(status==BluetoothGatt.GATT_FAILURE||status==8) {
					disconnect();
					return;
				}
			});
			return activateReader((BluetoothReader)bluetoothReaderObj);
		}).then((Object v) -> {
			bluetoothReader = (BluetoothReader)v;
			connected = true;
			addListenersToReader();
			return authenticate();
		}).then((Object v) -> {
			if(onConnectListener!=null) {
				onConnectListener.onConnected();
			}
			return v;
		});
	}

	/**
	 * The given byte becomes the last byte of the escape command; a failure disconnects.
	 */
	public Promise setSleepMode(byte sleepMode) {
		byte[] command = {
				(byte)0xE0, (byte)0x00, 0x00, (byte)0x48, sleepMode
		};
		return sendEscapeCommand(command);
	}

	/**
	 * Sends nothing and fulfills with null when not connected, already powered or waiting for an
	 * ATR; otherwise fulfills with the command's promise, and powerState turns true only after the
	 * command succeeds.
	 */
	public Promise powerOn() {
		return new Promise((Promise p) -> {
			if (!connected || powerState || gettingAtr) {
				Log.d(TAG, "Either not connected, power already on, or getting atr.");
				p.fulfill(null);
			} else {
				Log.d(TAG, "Turning on auto poll");
				p.fulfill(sendEscapeCommand(AUTO_POLLING_START).then((Object v) -> {
					powerState = true;
					return v;
				}));
			}
		});
	}

	/**
	 * Mirror of powerOn: powerState turns false only after the stop command succeeds.
	 */
	public Promise powerOff() {
		return new Promise((Promise p) -> {
			if (!connected || !powerState || gettingAtr) {
				Log.d(TAG, "Either not connected, power already off, or getting atr.");
				p.fulfill(null);
			} else {
				Log.d(TAG, "Turning off auto poll");
				p.fulfill(sendEscapeCommand(AUTO_POLLING_STOP).then((Object v) -> {
					powerState = false;
					return v;
				}));
			}
		});
	}

	/**
	 * Returns nothing; the ATR arrives through the ATR listener. With no card present (cardStatus
	 * not 2) gettingAtr stays false and no callback fires.
	 */
	public void getAtr() {
		if(!connected || gettingAtr) {
			return;
		}
		Log.d(TAG, "Card Status: "+cardStatus);
		if(cardStatus==2) {
			gettingAtr = true;
			bluetoothReader.powerOnCard();
		}
	}

	public interface OnDisconnectListener {
		void onDisconnected();
	}

	public interface OnConnectListener {
		void onConnected();
	}

	public interface OnTagListener {
		/**
		 * Receives the UID without its two trailing status bytes.
		 */
		void onTag(byte[] tagId);
	}

	public interface OnAtrListener {
		void onAtr(byte[] tagAtr);
	}
}
