/*
 * Starts PDF417ScanActivity through Robolectric, once with a licence key extra and once without
 * one. Both runs must finish with the invalid-licence result before the preview or the recognizer
 * is created.
 */
package net.wellenix.android.pdf417scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PDF417ScanActivityTest {

    private static void assertRefusedBeforeTheCamera(Intent intent) {
        // A camera is registered with the shadow, so the refusal cannot come from the device
        // lacking one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // setup drives the activity through create, start and resume, so any refusal has already
        // happened when get returns.
        PDF417ScanActivity activity = Robolectric.buildActivity(PDF417ScanActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(activity).getResultCode());
        assertNull(activity.preview);
        assertNull(activity.recognizer);
    }

    @Test
    public void anyLicenseKeyIsRefusedBeforeTheCameraIsTouched() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDF417ScanActivity.class)
                .putExtra(PDF417ScanActivity.EXTRA_LICENSE_KEY, "AAECAwQFBgcICQoLDA0ODw==");
        assertRefusedBeforeTheCamera(intent);
    }

    @Test
    public void aMissingLicenseKeyIsRefusedToo() {
        assertRefusedBeforeTheCamera(new Intent(RuntimeEnvironment.getApplication(), PDF417ScanActivity.class));
    }
}
