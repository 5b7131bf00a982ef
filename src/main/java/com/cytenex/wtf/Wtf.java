/*
 * Cordova plugin that sets up app logging and crash reporting at startup and serves log actions
 * from JavaScript. pluginInitialize configures GMRLogHandler with the device's ANDROID_ID and the
 * elkUrl preference, and registers ExceptionHandler with the wtfUrl preference. execute routes
 * each action by name. Logcat capture and upload run on Cordova's thread pool, web log lines go to
 * the shared "Web" logger, and config and analytic strings go to GMRLogHandler.
 */
package com.cytenex.wtf;

import android.provider.Settings;
import android.util.Log;

import com.cytenex.GMRLogHandler;
import com.nullwire.trace.ExceptionHandler;
import com.nullwire.trace.G;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Wtf extends CordovaPlugin {

	/**
	 * Shared by all instances; "log" actions write to it at INFO or SEVERE.
	 */
	private static Logger webLogger = Logger.getLogger("Web");

	@Override
	protected void pluginInitialize() {
		//get logging url
		String url = preferences.getString("elkUrl", "");
		Log.d("Wtf", "Configuring logging to: " + url);
		GMRLogHandler.reset(getUuid(), cordova.getActivity(), url);
		
		//set up crash reporting
		ExceptionHandler.register(cordova.getActivity(), preferences.getString("wtfUrl", ""));
	}

	/**
	 * The device's ANDROID_ID serves as the identifier passed to GMRLogHandler.reset.
	 */
	private String getUuid() {
		return Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);	
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		// Starts true and is cleared only for "crash" and for unknown actions, and that is the
		// value execute reports back to Cordova.
		boolean handled = true;
		if ("getLogs".equals(action)) {
			getLogs(callbackContext);
		} else if ("submitLogs".equals(action)) {
			submitLogs(callbackContext);
		} else if ("crash".equals(action)) {
			// The exception is thrown inside a posted Runnable, so it escapes on the UI thread
			// after execute has returned, not inside execute itself.
			cordova.getActivity().runOnUiThread(new Runnable () {
				@Override
				public void run() {
					throw new RuntimeException("I was told you wanted the app to crash.");	
				}
			});
			handled = false;
		} else if ("config".equals(action)) {
			GMRLogHandler.config(args.getString(0));
		} else if ("log".equals(action)) {
			String msg = args.getString(0);
			// optString gives an empty string when there is no second argument, so a one-argument
			// call logs the message at INFO. A non-blank stacktrace is logged at SEVERE in place
			// of the message.
			String stacktrace = args.optString(1);
			
			if (stacktrace == null || stacktrace.trim().length() <=0) {
				webLogger.log(Level.INFO, msg);
			} else {
				webLogger.log(Level.SEVERE, stacktrace);
			}
		} else if ("analytic".equals(action)) {
			String msg = args.getString(0);
			GMRLogHandler.publishAnalytics(msg);
		} else {
			handled = false;
		}
		return handled;
	}


	public static String GetLogcat() throws IOException {
		StringBuilder log=new StringBuilder();
		// logcat -d dumps the current buffer and exits, so the read loop ends at end of stream.
		// Each line is rejoined with a newline, and the process is destroyed even if reading
		// fails.
		Process process = Runtime.getRuntime().exec("logcat -d");
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
		} finally {
			process.destroy();
		}

		return log.toString();
	}
	
	public void getLogs(final CallbackContext callbackContext) {
	    // Reading logcat can block, so it runs on Cordova's thread pool; the callback gets either
	    // the full text or the IOException message.
	    cordova.getThreadPool().submit(new Runnable() {
            public void run() {
        		try {
        			String logs = GetLogcat();
        			callbackContext.success(logs);
        		} catch (IOException e) {
        			e.printStackTrace();
        			callbackContext.error(e.getMessage());
        		}
            }
	    });
	}
	
	public void submitLogs(final CallbackContext callbackContext) {
		cordova.getThreadPool().submit(new Runnable() {
            public void run() {
            	try {
        			OkHttpClient client = new OkHttpClient();
        			// Logcat is captured while the form is built, so a failure there ends in the
        			// same error callback as a network failure.
        			RequestBody formBody = new FormBody.Builder()
      					.add("package", G.APP_PACKAGE)
      					.add("version", G.APP_VERSION)
      					.add("device",  G.PHONE_MODEL)
      					.add("os",  G.ANDROID_VERSION)
      					.add("stacktrace",  GetLogcat())
      					.build();
                
        			Request request = new Request.Builder()
        				.url(G.URL)
        				.post(formBody)
        				.build();

        			// try-with-resources closes the response; a non-2xx status reports the
        			// response's string form as the error.
        			try (Response response = client.newCall(request).execute()) {
        				if (response.isSuccessful()) {
        					callbackContext.success();
        				} else {
        					callbackContext.error("Status Code: " + response);
        				}
        			}
        		} catch (IOException e) {
        	
        			e.printStackTrace();
        			callbackContext.error(e.getMessage());
        		}  
            }
	    });

	}

}
