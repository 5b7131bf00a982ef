/*
 * Sends the same input to the IDScanner plugin's parse action twice. The first call must fail with
 * a message that the licence key was rejected, and the repeat with the parser's own refusal.
 */
package com.cytenex.idscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytenex.app.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDScannerTest {

    @Test
    public void parseAnswersTheLicenceErrorThenTheParsersRefusal() throws Exception {
        CordovaHost host = new CordovaHost();
        PluginResult first = host.exec("IDScanner", "parse", "[\"@ANSI 636014\"]").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), first.getStatus());
        assertTrue(first.getStrMessage(), first.getStrMessage().contains("licence key was rejected"));

        PluginResult second = host.exec("IDScanner", "parse", "[\"@ANSI 636014\"]").last();
        assertEquals("DLParser is not licensed.", second.getStrMessage());
    }
}
