/*
 * Browses the local network for DNS-SD services with JmDNS for Cordova's JavaScript side. A
 * "listen" call creates a numbered listener on a background thread and answers with its handle.
 * Each service that listener resolves is later pushed as JSON through the same kept callback,
 * until a "stop" call with that handle removes it. All listeners share one JmDNS instance and one
 * WiFi multicast lock. Both are held in Reference counters, so they are created for the first
 * listener and freed after the last one stops or when the plugin is destroyed.
 */
package com.cytenex.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discovery extends CordovaPlugin
{
    /**
     * Used as the log tag, as the multicast lock's tag and as the name given to the JmDNS
     * instance.
     */
    protected static String TAG = "Discovery";

    /**
     * Next handle to hand out: handles start at 0 and only ever grow, so a stopped handle is not
     * reused.
     */
    int references = 0;
    /**
     * Live listeners by handle; only touched inside the synchronized createListener and
     * removeListener.
     */
    HashMap<Integer, Listener> listeners = new HashMap<Integer, Listener>();

    /**
     * Android normally filters incoming multicast on WiFi unless a multicast lock is held, so this
     * counter keeps one lock acquired while any listener is retained.
     */
    public Reference<WifiManager.MulticastLock> lock = new Reference<WifiManager.MulticastLock>() {
        @Override
        public WifiManager.MulticastLock alloc() {
            Log.d(TAG, "Aquiring WiFi lock");
            WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiManager.MulticastLock lock = wifi.createMulticastLock(TAG);
            // With reference counting on, each acquire needs its own release; alloc acquires once
            // and dealloc releases once.
            lock.setReferenceCounted(true);
            lock.acquire();

            return lock;
        }

        @Override
        public void dealloc(WifiManager.MulticastLock lock) {
            Log.d(TAG, "Releasing WiFi lock");
            lock.release();
        }
    };


    /**
     * A single JmDNS bound to the WiFi address, created for the first listener; an IOException is
     * rethrown unchecked so createListener's catch can report it.
     */
    public Reference<JmDNS> jmDNS = new Reference<JmDNS>() {
        @Override
        public JmDNS alloc() {
            Log.d(TAG, "Allocating JmDNS");
            try {
                return JmDNS.create(GetWiFiIPAddress(), TAG);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void dealloc(JmDNS jmDNS) {
            Log.d(TAG, "DeAllocating JmDNS");
            try {
                jmDNS.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    };


    /**
     * Wraps the result in a PluginResult chosen by its runtime type: Integer, String, JSONArray or
     * JSONObject.
     */
    public static <T> void SendPluginResult(PluginResult.Status status, T result, CallbackContext callbackContext)
    {
        PluginResult pluginResult = null;

        if(result instanceof Integer)
            pluginResult = new PluginResult(status, (Integer) result);
        else if(result instanceof String)
            pluginResult = new PluginResult(status, (String) result);
        else if(result instanceof JSONArray)
            pluginResult = new PluginResult(status, (JSONArray) result);
        else if(result instanceof JSONObject)
            pluginResult = new PluginResult(status, (JSONObject) result);

        // Keeping the callback lets one JavaScript callback receive first the handle and then
        // every resolved service.
        pluginResult.setKeepCallback(true);

        Log.d(TAG, "Sending plugin result: " + result);
        callbackContext.sendPluginResult(pluginResult);
    }


    /**
     * WifiManager reports the address as an int, which Formatter turns into dotted text; getByName
     * on a literal address needs no DNS lookup.
     */
    public InetAddress GetWiFiIPAddress(){
        WifiManager wifiManager = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        try {
            Log.d(TAG, "Ip Address:" + ipAddress);
            return InetAddress.getByName(ipAddress);
        }
        catch(UnknownHostException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized with removeListener, as each listen and stop runs on a thread of its own.
     */
    public synchronized void createListener(CallbackContext callbackContext, String service)
    {
        // Post-increment: the first listener gets handle 0, the next 1.
        int handle = references++;

        Log.d(TAG, "Creating listener: " + handle);
        // Retains the multicast lock before JmDNS starts listening; if the listener cannot be
        // built, the catch below gives this count back.
        lock.get(true);
        try {
            // The Listener constructor retains JmDNS and registers for the service type, so a
            // failing JmDNS.create surfaces here as a RuntimeException.
            listeners.put(handle, new Listener(callbackContext, service));
        } catch (RuntimeException e) {
            lock.release();
            callbackContext.error(e.getMessage());
            return;
        }

        Log.d(TAG, "Sending plugin result.");
        // The handle is what JavaScript must pass to "stop"; resolved services then arrive on this
        // same callback.
        SendPluginResult(PluginResult.Status.OK, handle, callbackContext);
    }

    public synchronized void removeListener(CallbackContext callbackContext, int handle)
    {
        Log.d(TAG, "Removing listener: " + handle);
        // An unknown or already stopped handle gets an error and changes no counts.
        if (!listeners.containsKey(handle)) {
            callbackContext.error("No listener with handle " + handle);
            return;
        }
        // Stopping the listener releases JmDNS before the lock is released, so when the last
        // listener goes, JmDNS is closed while the multicast lock is still held.
        listeners.get(handle).stop();
        lock.release();
        listeners.remove(handle);
        callbackContext.success();
    }

    @Override
    public boolean execute(String action, final JSONArray arguments, final CallbackContext callbackContext) throws JSONException
    {

        // arguments[0] is the service type to browse; the work runs on a new thread so execute
        // returns at once and the answer comes later through the callback.
        if(action.equals("listen"))
        {
            final String service = arguments.getString(0);
            new Thread() {
                @Override
                public void run() {
                    createListener(callbackContext, service);
                }
            }.start();
            return true;
        }

        if(action.equals("stop"))
        {
            // arguments[0] is the handle returned earlier by "listen".
            final int handle = arguments.getInt(0);
            new Thread() {
                @Override
                public void run() {
                    removeListener(callbackContext, handle);
                }
            }.start();
            return true;
        }

        // Returning false tells Cordova the action is not handled here.
        return false;
    }


    @Override
    public void onDestroy()
    {
        // Frees JmDNS and then the lock regardless of how many listeners still hold them.
        jmDNS.destroy();
        lock.destroy();
    }


    /**
     * Ties one service type to its JmDNS ServiceListener: construction retains JmDNS and
     * registers, and stop undoes both.
     */
    public class Listener
    {
        String service;
        CallbackContext callbackContext;
        CallbackServiceListener listener;


        public Listener(CallbackContext callbackContext, String service)
        {
            Log.d(TAG, "Created listener.");
            this.service = service;
            this.listener = new CallbackServiceListener(callbackContext);

            Log.d(TAG, "Starting jmDNS.");
            // get(true) creates JmDNS for the first listener and counts this one.
            jmDNS.get(true).addServiceListener(this.service, this.listener);
        }


        public void stop()
        {
            Log.d(TAG, "Stopping jmDNS.");
            // Plain get reuses the instance this listener still counts on; the release that
            // follows closes it if this was the last count.
            jmDNS.get().removeServiceListener(service, listener);
            jmDNS.release();
        }
    }


    /**
     * Turns JmDNS service events into plugin results on the listener's callback.
     */
    public class CallbackServiceListener implements ServiceListener
    {
        private CallbackContext callbackContext;
        public CallbackServiceListener(CallbackContext callbackContext)
        {
            Log.d(TAG, "CallbackServiceListener started.");
            this.callbackContext = callbackContext;
        }

        @Override
        public void serviceResolved(ServiceEvent ev)
        {
            ServiceInfo info = ev.getInfo();
            JSONObject json = new JSONObject();
            try {
                // The JSON has top-level names, a "server" object with address details and a
                // "payload" object with the TXT record.
                json.put("name", info.getName());
                json.put("application", info.getApplication());
                json.put("qualifiedName", info.getQualifiedName());

                JSONObject server = new JSONObject();
                server.put("protocol", info.getProtocol());
                // Only the first resolved address is reported.
                server.put("host", info.getInetAddresses()[0].getHostAddress());
                server.put("port", info.getPort());
                server.put("name", info.getServer());
                server.put("domain", info.getDomain());
                server.put("urls", new JSONArray(Arrays.asList(info.getURLs())));
                json.put("server", server);

                JSONObject payload = new JSONObject();
                // The raw TXT record bytes are put as the single element of the "bytes" list.
                payload.put("bytes", new JSONArray(Arrays.asList(new byte[][]{info.getTextBytes()})));
                JSONObject props = new JSONObject();
                // Each TXT property is stored as its string value under its own name.
                Enumeration<String> propEnum = info.getPropertyNames();
                while(propEnum.hasMoreElements())
                {
                    String prop = propEnum.nextElement();
                    props.put(prop, info.getPropertyString(prop));
                }
                payload.put("properties", props);
                json.put("payload", payload);
            }
            catch(JSONException ignore){}

            Log.d(TAG, "Service Resolved: " + json.toString());
            Log.d(TAG, "Service Info: " + info.getTextBytes());
            // Every resolution sends one more result on the kept callback.
            SendPluginResult(PluginResult.Status.OK, json, callbackContext);
        }

        @Override
        public void serviceRemoved(ServiceEvent ev) {
            // Removals are only logged; JavaScript is not told.
            Log.d(TAG, "Service removed: " + ev.getName());
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Added events carry only type and name; the resolution requested here is what later
            // calls serviceResolved.
            Log.d(TAG, "Service added: " + event.getType() + " :: " + event.getName());
            // Ask JmDNS to resolve the service so serviceResolved gets called
            jmDNS.get().requestServiceInfo(event.getType(), event.getName());
        }
    }
}
