package com.cytenex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import com.cytenex.lib.LibPlugin;
import com.cytenex.nowpikNative.ContextHolder;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: README's start command runs this test, which launches MainActivity and prints
 * the plugins Cordova created.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private static final String[] SERVICES = {"Wtf", "AppVersion", "TapDance", "Discovery", "Orientation",
            "BarcodeScanner", "IDScanner", "CameraPlugin2", "BluetoothPlugin", "BluetoothPluginBackup",
            "BluetoothNfcPlugin", "gmrmarketinglib"};

    @Test
    public void mainActivityCreatesAndInitializesEveryPlugin() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.await(() -> host.plugin("gmrmarketinglib") != null);
        for (String service : SERVICES) {
            CordovaPlugin plugin = host.plugin(service);
            assertNotNull(service, plugin);
            System.out.println("Cordova created " + service + ": " + plugin.getClass().getName());
        }
        assertSame(LibPlugin.Get(), host.plugin("gmrmarketinglib"));
        assertSame(host.activity, ContextHolder.getContext());
        // BluetoothNfcPlugin set up its scanner and connection, so it answers instead of refusing.
        assertEquals("{\"connected\":false}", host.exec("BluetoothNfcPlugin", "getIsConnected", "[]").last().getMessage());
    }
}
