/*
 * Answers two Cordova actions from the host app's own package data: getAppVersion sends the
 * installed versionName to the success callback, and getBundleId sends the package name. execute
 * returns false for any other action, which Cordova reports back as an unknown action.
 */
package com.cytenex.appVersion;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppVersion extends CordovaPlugin {

	@Override
	public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		
		if(action.equals("getAppVersion")) {
			this.getAppVersion(callbackContext);
		} else if(action.equals("getBundleId")) {
			this.getBundleId(callbackContext);
		} else {
			result = false;
		}
		
		return result;
	}
	
	public void getAppVersion(CallbackContext callbackContext) {
		PackageManager pm = this.cordova.getActivity().getPackageManager();
		
		try {
			// Flags 0 ask for no extra package details, since only versionName is read.
			PackageInfo pInfo = pm.getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
			callbackContext.success(pInfo.versionName);
		} catch (NameNotFoundException e) {
			callbackContext.error("Unable to get app version.");
		}
	}
	
	public void getBundleId(CallbackContext callbackContext) {
		callbackContext.success(this.cordova.getActivity().getPackageName());
	}
	
}
