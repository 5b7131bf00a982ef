/*
 * Routes activity and permission results back to the code that asked for them. A lazily created
 * single instance keeps the plugin given to setup, hands each request a new request code, and maps
 * that code to the Promise waiting on it. The plugin must forward its result callbacks to
 * onActivityResult and onRequestPermissionResult, which fulfill and remove the matching entry;
 * codes not in the map are ignored. setup has to run before any request, since requests launch
 * through the stored plugin.
 */
package com.cytenex.cordova.bluetoothNFC;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;

public class ActivityAndPermissionResultHandler { 
    protected static ActivityAndPermissionResultHandler instance;

    // Activity request codes must fit in 16 bits.
    private static final int REQUEST_CODE = 1204440286 & 0xFFFF;
    private CordovaPlugin cordovaPlugin;
    /**
     * Shared by activity and permission requests, so the first request of either kind gets
     * REQUEST_CODE + 1, the next REQUEST_CODE + 2.
     */
    private int requestCodeInc = 0;
    private Map<Integer, Promise> handlers = new HashMap<Integer, Promise>();

    protected ActivityAndPermissionResultHandler(){   
           
    }

    public static ActivityAndPermissionResultHandler Get(){
        if (instance == null) instance = new ActivityAndPermissionResultHandler();
        return instance;
    }

    public void setup(CordovaPlugin plugin){
        cordovaPlugin = plugin;
    }

    public Promise startActivityForResult(final Intent intent){
        requestCodeInc++;
        final int requestCode = REQUEST_CODE + requestCodeInc;

        return new Promise(){
            @Override 
            public void run(Promise toFulfill){
                // The handler is stored before the launch so the result can always find it.
                handlers.put(requestCode, toFulfill);
                cordovaPlugin.cordova.startActivityForResult(cordovaPlugin, intent, requestCode);
            }
        };
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(handlers.containsKey(requestCode)) {
            Promise promise = handlers.get(requestCode);
            promise.fulfill(new ActivityResult(resultCode, intent));

            // Removing the entry means each request code is fulfilled once.
            handlers.remove(requestCode);
        }
    }

    public Promise requestPermission(final String permission){
        if (cordovaPlugin.cordova.hasPermission(permission)) {
            // An already granted permission resolves to true without prompting and without using a
            // request code.
            return Promise.fulfilled(true);
        } else {
            requestCodeInc++;
            final int requestCode = REQUEST_CODE + requestCodeInc;
            return new Promise(){
                @Override
                public void run(Promise toFulfill) {
                    handlers.put(requestCode, toFulfill);
                    cordovaPlugin.cordova.requestPermission(cordovaPlugin, requestCode, permission);
                }
            };
        }
    }

    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults){
        if (handlers.containsKey(requestCode)){
            Promise promise = handlers.get(requestCode);
            // An interrupted request comes back with no results, which counts as refused.
            promise.fulfill(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

            // Only the first grant result is read, since each call asks for a single permission.
            handlers.remove(requestCode);
        }
    }

    /**
     * Pairs the activity's result code with its returned intent, which may be null.
     */
    public static class ActivityResult {
        int code;
        Intent intent;

        ActivityResult(int code, Intent intent){
            this.code = code;
            this.intent = intent;
        }
    }
}
