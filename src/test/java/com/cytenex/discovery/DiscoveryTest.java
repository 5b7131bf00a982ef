/*
 * Checks the Discovery plugin's mDNS listening and the Reference counting that holds its JmDNS
 * instance and multicast lock. The first test points the shadow Wi-Fi connection at loopback and
 * starts a listen. A second JmDNS instance on the same address then registers a service, and the
 * test waits until the plugin reports it. Stopping the listen handle must bring both Reference
 * counts to zero and release the lock. The second test drives an anonymous Reference to show when
 * alloc and dealloc run.
 */
package com.cytenex.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cytenex.app.CordovaHost;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private static int count(Reference<?> reference) throws Exception {
        // The count is read from the private _referenceCount field by reflection.
        Field field = Reference.class.getDeclaredField("_referenceCount");
        field.setAccessible(true);
        return (Integer) field.get(reference);
    }

    @Test
    public void listenReportsAResolvedServiceAndStopReleasesEverything() throws Exception {
        CordovaHost host = new CordovaHost();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The shadow Wi-Fi connection is given the loopback address, so the plugin and the peer
        // JmDNS below meet on the same address.
        WifiManager wifi = (WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(loopback);
        shadowOf(wifi).setConnectionInfo(info);

        CordovaHost.Results listen = host.exec("Discovery", "listen", "[\"_http._tcp.local.\"]");
        // The first result of listen is the handle, "0" here, that stop takes later.
        assertEquals("0", listen.await(1).getMessage());

        Map<String, String> properties = new HashMap<>();
        properties.put("path", "/status");
        // try-with-resources closes the peer before the stop checks, whatever the assertions do.
        try (JmDNS peer = JmDNS.create(loopback, "peer")) {
            peer.registerService(ServiceInfo.create("_http._tcp.local.", "cytenex-test", 8123, 0, 0, properties));
            // JmDNS reports the service again once its TXT record has come in too.
            CordovaHost.await(() -> listen.last().getMessage().contains("/status"));
            JSONObject service = new JSONObject(listen.last().getMessage());
            assertEquals("cytenex-test", service.getString("name"));
            assertEquals("127.0.0.1", service.getJSONObject("server").getString("host"));
            assertEquals(8123, service.getJSONObject("server").getInt("port"));
            assertEquals("/status", service.getJSONObject("payload").getJSONObject("properties").getString("path"));
        }

        Discovery discovery = host.plugin("Discovery");
        // A plain get() reads the lock without retaining it, as the second test shows, so the
        // counts checked below are not changed by this read.
        WifiManager.MulticastLock multicastLock = discovery.lock.get();
        assertTrue(multicastLock.isHeld());
        CordovaHost.Results stop = host.exec("Discovery", "stop", "[0]");
        stop.await(1);
        assertTrue(stop.ok(0));
        assertEquals(0, count(discovery.jmDNS));
        assertEquals(0, count(discovery.lock));
        // The lock is held while listening and must be released once its last retain goes.
        assertFalse(multicastLock.isHeld());

        CordovaHost.Results again = host.exec("Discovery", "stop", "[0]");
        // The handle is removed on the first stop, so a second stop of handle 0 fails with this
        // message.
        assertEquals("No listener with handle 0", again.await(1).getStrMessage());
    }

    @Test
    public void referenceAllocatesOnFirstUseAndFreesWhenTheLastRetainIsReleased() throws Exception {
        // Single-element arrays serve as counters the anonymous class can change, since captured
        // locals must be effectively final.
        int[] allocs = {0};
        int[] deallocs = {0};
        Reference<Object> reference = new Reference<Object>() {
            @Override
            public Object alloc() {
                allocs[0]++;
                return new Object();
            }

            @Override
            public void dealloc(Object used) {
                deallocs[0]++;
            }
        };
        Object first = reference.get();
        // get() without true allocates the object but leaves the count at 0.
        assertEquals(0, count(reference));
        // get(true) returns the same object and retains it; the next call raises the count to 2.
        assertTrue(first == reference.get(true));
        reference.get(true);
        reference.release();
        // The first release takes the count from 2 to 1, so nothing is freed yet.
        assertEquals(0, deallocs[0]);
        reference.release();
        // The second release reaches 0 and frees the object.
        assertEquals(1, deallocs[0]);

        reference.get(true);
        reference.destroy();
        // A new object was allocated, making allocs 2, because the first was freed. destroy then
        // freed it while it was still retained.
        assertEquals(2, allocs[0]);
        assertEquals(2, deallocs[0]);
        assertEquals(0, count(reference));
        reference.destroy();
        // A second destroy on an empty reference does nothing, so deallocs stays at 2.
        assertEquals(2, deallocs[0]);
    }
}
