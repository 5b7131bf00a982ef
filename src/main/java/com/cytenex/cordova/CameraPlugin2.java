/*
 * Bridges JavaScript calls to a native camera screen and file helpers: execute dispatches on the
 * action name to launch the camera, delete a file, pack several files into one binary, run a
 * processing command, or list cameras. The startPreview callback is kept in a field and answered
 * later by onActivityResult. Processing and packing run on their own threads and report through
 * the callback they were given. pluginInitialize hands the hosting activity to ContextHolder
 * before any action is dispatched.
 */
package com.cytenex.cordova;

import android.content.Intent;

import com.cytenex.nowpikNative.CameraActivity;
import com.cytenex.nowpikNative.ContextHolder;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CameraPlugin2 extends CordovaPlugin {

	private static Logger log = Logger.getLogger(CameraPlugin2.class.getSimpleName());

    /**
     * Callback of the latest startPreview; each new startPreview overwrites it, so
     * onActivityResult answers only the most recent caller.
     */
    CallbackContext cameraCallbackContext;

    @Override
    protected void pluginInitialize() {
        ContextHolder.setContext(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        
        if ("startPreview".equals(action)) {
            log.log(Level.INFO, "starting preview");
        	cameraCallbackContext = callbackContext;

            Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
            // Only the first argument is forwarded, serialized back to a JSON string under
            // "configuration"; the request code 0 is not checked when the result returns.
            intent.putExtra("configuration", args.getJSONObject(0).toString());
            cordova.startActivityForResult(this, intent, 0);

        } else if ("delete".equals(action)) {
            _delete(args.getString(0).substring(7) , callbackContext);
        }
        else if ("compileBinary".equals(action)) {
            ArrayList<String> paths= new ArrayList<String>();
            JSONArray arr = args.getJSONArray(0);
            for (int i=0;i<arr.length();i++){
                paths.add(arr.getString(i));
            }
            _compileBinary(paths, callbackContext);
        } else if ("processCommand".equals(action)) {
            processCommand(args.getJSONObject(0).toString(), args.getString(1), callbackContext);
        } else {
            // Unknown actions return false, which Cordova reports to JavaScript as an invalid
            // action.
            if ("getCameras".equals(action)) { 
                getCameras(callbackContext);
                return true;
            }
            return false;
        }

        return true;
    }

    public void getCameras(CallbackContext callbackContext){
        Map<String, String> cameras = CameraActivity.getCameras();
        // The map becomes a JSON object with the same keys and string values.
        JSONObject json = new JSONObject(cameras);
        callbackContext.success(json);
    }

    public void processCommand(final String json, final String saveTo, final CallbackContext callbackContext){
        log.log(Level.INFO, "ProcessCommand called");
        // A new thread keeps the command off the calling thread; the callback may be answered from
        // that background thread.
        new Thread(){
            @Override
            public void run(){  
                try {
                    String path = CameraActivity.performProcessCommand(json, saveTo);
                    callbackContext.success(path);
                    log.log(Level.INFO, "Finished ProcessCommand");

                } catch (Exception e){
                    log.log(Level.SEVERE, e.getMessage(), e);
                    // Any exception, including runtime ones, is reported as an error carrying its
                    // toString text.
                    callbackContext.error(e.toString());
                }            
            }
        }.start(); 
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    
        // Code 1 carries a JSON string in the "json" extra and code 2 an "action" string; every
        // other code, including the platform's cancel 0 and OK -1, is reported as "Cancelled."
        if (resultCode == 1) {
            try {
                String json = intent.getStringExtra("json");

                JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

                cameraCallbackContext.success(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
                cameraCallbackContext.error(e.toString());
            }
        } else if (resultCode == 2) {
            
            String action = intent.getStringExtra("action");
            cameraCallbackContext.success(action);

        } else {
            cameraCallbackContext.error("Cancelled.");
        }
    }

    protected void _delete(String path, CallbackContext callbackContext){
        File f = new File(path);
        // delete returns false both for a missing file and for one that cannot be removed, and
        // both produce the same error.
        if (f.delete())
        {
            callbackContext.success();
        } else {
            callbackContext.error("Unable to delete file " + path);
        }
    }

    protected void _compileBinary(final ArrayList<String> paths, final CallbackContext callbackContext){
        new Thread(){
            public void run(){
                int bufferSize = 1024 * 1024;
                // A random UUID name keeps concurrent packing jobs from writing to the same file.
                File binary = new File(cordova.getActivity().getDir("binary", 1904), UUID.randomUUID() + ".bin");
                DataOutputStream outputStream = null;
                BufferedInputStream inputStream = null;
                try {
                    outputStream = new DataOutputStream(new FileOutputStream(binary));

                    // Entries are written in list order with a four-byte big-endian length; two
                    // files of 3 and 5 bytes give 4+3+4+5 = 16 bytes.
                    for (String path : paths) {
                        if (path.startsWith("file://")) path = path.substring(7);
                        File f = new File(path);
                        inputStream = new BufferedInputStream(new FileInputStream(f));

                        // each entry is the file length followed by its bytes
                        outputStream.writeInt((int) f.length());

                        int read = 0;
                        byte[] buffer = new byte[bufferSize];

                        // read returns -1 at end of file, ending the loop; each pass copies at
                        // most 1 MiB.
                        while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        // Cleared so the finally block does not close this stream a second time.
                        inputStream = null;
                    }
                    outputStream.close();
                    outputStream = null;
                    callbackContext.success("file://" + binary.getPath());

                } catch (IOException e) {
                    callbackContext.error(e.toString());
                } finally {
                    // Closes whatever is still open after an error; failures while closing are
                    // ignored.
                    try {
                        if(outputStream!=null) outputStream.close();
                        if(inputStream!=null) inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }.start();
    }
}
