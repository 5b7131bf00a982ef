/*
 * Checks the AppVersion plugin inside a started app: getAppVersion answers the version name,
 * getBundleId answers the package name, and an unknown action is refused, which the recorder keeps
 * as handled false.
 */
package com.cytenex.appVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cytenex.app.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    @Test
    public void answersVersionNameAndPackageAndRefusesOtherActions() throws Exception {
        CordovaHost host = new CordovaHost();
        assertEquals("1.0.0", host.exec("AppVersion", "getAppVersion", "[]").last().getStrMessage());
        assertEquals("com.cytenex.app", host.exec("AppVersion", "getBundleId", "[]").last().getStrMessage());
        assertFalse(host.exec("AppVersion", "getBuildNumber", "[]").handled);
    }
}
