/*
 * Cordova plugin action that simulates a single tap on the app's own activity. For "tap" it reads
 * x and y from the arguments and moves y down by the status bar height. Then, on the UI thread, it
 * sends a down event and a matching up event at that point and reports success.
 */
package com.cytenex.tapDance;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TapDance extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean validCall = false;
		
		if (action.equals("tap")) {
			validCall = true;
			
			final Activity activity = cordova.getActivity();
			
			int statusBarHeight = 0;
			// The height is looked up by name among the platform dimensions; if there is no such
			// resource it stays 0 and y is used as given. Example: arguments 100, 200 with a 63 px
			// bar give a tap at 100, 263.
			int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
			    statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			}
			System.out.println("asdfasdf " + statusBarHeight);
			
			final float x = args.getInt(0);
			final float y = args.getInt(1) + statusBarHeight;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					long downTime = SystemClock.uptimeMillis();
					activity.dispatchTouchEvent(MotionEvent.obtain(
				downTime,
				downTime,
				MotionEvent.ACTION_DOWN,
				x,
				y,
				0
					));

					// Sharing downTime marks both events as one gesture; the up event's time is
					// 100 ms later, although both are sent at once.
					activity.dispatchTouchEvent(MotionEvent.obtain(
				downTime,
				downTime+100,
				MotionEvent.ACTION_UP,
				x,
				y,
				0
					));
					
					callbackContext.success();
				}
			});
		}
		
		// Only "tap" returns true; any other action name returns false to Cordova.
		return validCall;
	}
}
