/*
 * Drives the Orientation plugin through CordovaHost.exec with JSON argument arrays. Each test
 * checks the activity's requested orientation and the answers gathered in the returned Results. A
 * lock is expected to be answered at once when the activity already shows that orientation, and
 * otherwise only after a configuration change.
 */
package com.cytenex.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.cytenex.app.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    @Test
    public void lockToTheCurrentOrientationSucceedsAtOnceAndUnlockFreesIt() throws Exception {
        CordovaHost host = new CordovaHost();
        // Robolectric's default configuration is portrait, which is what argument 2 requests, so
        // the success is already there when exec returns.
        CordovaHost.Results lock = host.exec("Orientation", "lockOrientation", "[2]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertTrue(lock.ok(0));

        CordovaHost.Results unlock = host.exec("Orientation", "unlockOrientation", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
        assertTrue(unlock.ok(0));
    }

    @Test
    public void relockRules() throws Exception {
        CordovaHost host = new CordovaHost();
        host.exec("Orientation", "lockOrientation", "[2]");
        CordovaHost.Results other = host.exec("Orientation", "lockOrientation", "[1]");
        // While one lock holds, a different one is refused with this message, but repeating the
        // same lock succeeds.
        assertEquals("Orientation already locked.", other.last().getStrMessage());
        assertTrue(host.exec("Orientation", "lockOrientation", "[2]").ok(0));
    }

    @Test
    public void lockToAnotherOrientationWaitsForTheConfigurationChange() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.Results lock = host.exec("Orientation", "lockOrientation", "[1]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        // Landscape differs from the current configuration, so nothing has been answered yet.
        assertEquals(0, lock.size());

        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = host.activity.getResources().getConfiguration();
        // Switching the qualifiers to landscape and handing the new configuration to the
        // controller is the change that the pending lock waits for.
        host.controller.configurationChange(landscape);

        assertEquals(1, lock.size());
        assertTrue(lock.ok(0));
    }

    @Test
    public void aWaitingLockIsAnsweredWhenALaterOneTakesItsPlace() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.Results first = host.exec("Orientation", "lockOrientation", "[1]");
        host.exec("Orientation", "unlockOrientation", "[]");
        host.exec("Orientation", "lockOrientation", "[4]");
        // last() reads the latest answer to the first call, and once the later lock takes its
        // place that answer must be the superseded error.
        assertEquals("Orientation change superseded.", first.last().getStrMessage());
    }
}
