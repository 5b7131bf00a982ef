/*
 * Adds a plugin to the running Cordova web view at runtime and turns Cordova's activity-result and
 * permission callbacks into promises. Bootstrap registers the singleton with the web view's plugin
 * manager. Cordova then calls initialize, which fulfills onReady, and the calls that need the
 * cordova field wait on it. Each activity or permission request stores its promise in handlers
 * under a fresh request code, and the matching Cordova callback settles and removes it.
 */
package com.cytenex.lib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;

public class LibPlugin extends CordovaPlugin {

	static LibPlugin instance = null;

	/**
	 * Pending request promises keyed by request code; each entry lives until its result callback
	 * removes it.
	 */
	private Map<Integer, Promise> handlers = new HashMap<Integer, Promise>();

	/**
	 * Fulfilled with this plugin in initialize; the permission and receiver calls chain on it
	 * because the cordova field is only set there.
	 */
	public Promise onReady = new Promise();

	//====================================================
	//	Plugin Registration
	//====================================================

	//singleton
	public static LibPlugin Get() {
		if (instance == null) instance = new LibPlugin();
		return instance;
	}

	public static Promise Bootstrap(CordovaInterface cordova) {
		LibPlugin _this = LibPlugin.Get();
		return _this.addPlugin("gmrmarketinglib", _this, cordova);
	}

	public Promise addPlugin(String pluginName, CordovaPlugin plugin, CordovaInterface cordova) {
		return new Promise((p) -> {
			// If the host activity is not a CordovaActivity, this cast throws, and the Promise
			// constructor turns the throw into a rejection.
			CordovaActivity activity = (CordovaActivity) cordova.getActivity();
			CordovaWebView webView = null;
			try {
				// CordovaActivity keeps its web view in the non-public appView field, so it is
				// read by reflection; after a failure here the later reject for a null webView is
				// ignored, because the promise is already settled.
				Field f = Class.forName("org.apache.cordova.CordovaActivity").getDeclaredField("appView");
				f.setAccessible(true);
				webView = (CordovaWebView) f.get(activity);
			} catch (Exception e) { p.reject(new RuntimeException(e));
			}

			if (webView != null) {
				PluginManager pluginManager = webView.getPluginManager();

				// A plugin already registered under this name is kept, and the promise fulfills at
				// once with the plugin passed in.
				if (pluginManager.getPlugin(pluginName) == null) {
					final PluginEntry pluginEntry = new PluginEntry(pluginName, plugin);
					// The promise fulfills only after addService has run on the UI thread, so
					// callers can rely on the plugin being registered.
					cordova.getThreadPool().submit(() -> {
						cordova.getActivity().runOnUiThread(() -> {
							pluginManager.addService(pluginEntry);
							p.fulfill(plugin);
						});
					});
				} else {
					p.fulfill(plugin);
				}
			} else {
				p.reject(new RuntimeException("webView was null."));
			}
		});
	}

	/**
	 * Cordova calls this once the plugin is added; fulfilling onReady runs every callback already
	 * queued on it.
	 */
	@Override 
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.onReady.fulfill(this);
	}

	//====================================================
	//	Public Commands
	//====================================================

	// Activity request codes must fit in 16 bits.
	private static final int REQUEST_CODE = 1204440286 & 0xFFFF;
	/**
	 * Activity and permission requests share this counter, so their codes never collide; the first
	 * request gets 19679.
	 */
	private int requestCodeInc = 0;

	/**
	 * Uses cordova directly without waiting on onReady, so initialize must already have run.
	 */
	public Promise startActivityForResult(Intent intent) {
		requestCodeInc++;
		final int requestCode = REQUEST_CODE + requestCodeInc;
		final LibPlugin _this = this;
		return new Promise() {
			@Override
			public void run(Promise p) {
				_this.handlers.put(requestCode, p);
				_this.cordova.startActivityForResult(_this, intent, requestCode);
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Codes that are not in handlers are ignored; a known code fulfills with the result code
		// and intent, whatever the result code is.
		if (this.handlers.containsKey(requestCode)) {
			this.handlers.get(requestCode).fulfill(new ActivityResult(resultCode, intent));
			this.handlers.remove(requestCode);
		}
	}

	public static class ActivityResult {
		int code;
		Intent intent;

		ActivityResult(int _code, Intent _intent) {
			this.code = _code;
			this.intent = _intent;
		}
	}

	//====================================================
	//	Permissions
	//====================================================

	public Promise requestPermission(String name) {
		return this.onReady.then((v) -> {
			// A permission that is already granted gives true without a request; otherwise then
			// adopts the returned promise, so the caller gets the boolean from
			// onRequestPermissionResult.
			if (this.cordova.hasPermission(name)) return Promise.fulfilled(true);
			else {
				requestCodeInc++;
				final int requestCode = REQUEST_CODE + requestCodeInc;
				final LibPlugin _this = this;
				return new Promise() {
					@Override public void run(Promise p) {
						_this.handlers.put(requestCode, p);
						_this.cordova.requestPermission(_this, requestCode, name);
					}
				};
			}
		});
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
		if (this.handlers.containsKey(requestCode)) {
			// an interrupted request delivers no results and counts as denied
			this.handlers.get(requestCode).fulfill(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			this.handlers.remove(requestCode);
		}
	}

	//====================================================
	//	Broadcast Receivers
	//====================================================

	public Promise registerReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
		// Runs only after onReady has fulfilled, and passes the plugin through as the result.
		return this.onReady.then((v) -> {
			this.cordova.getContext().registerReceiver(receiver, intentFilter);
			return v;
		});
	}

	public Promise unregisterReceiver(final BroadcastReceiver receiver) {
		return this.onReady.then((v) -> {
			this.cordova.getContext().unregisterReceiver(receiver);
			return v;
		});
	} 
}
