/*
 * Checks that the TapDance tap action delivers a down event and then an up event to the activity's
 * content view at the given point, with y shifted by the status bar height.
 */
package com.cytenex.tapDance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.cytenex.app.CordovaHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapDanceTest {

    @Test
    public void tapDispatchesDownThenUpBelowTheStatusBar() throws Exception {
        CordovaHost host = new CordovaHost();
        List<MotionEvent> events = new ArrayList<>();
        // Each event is copied with obtain because the framework may recycle it after dispatch,
        // and returning true consumes the down event so that the up event is delivered too.
        host.activity.findViewById(android.R.id.content).setOnTouchListener((view, event) -> {
            events.add(MotionEvent.obtain(event));
            return true;
        });
        int id = host.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = host.activity.getResources().getDimensionPixelSize(id);

        CordovaHost.Results results = host.exec("TapDance", "tap", "[120, 300]");
        results.await(1);

        assertTrue(results.ok(0));
        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, events.get(1).getAction());
        for (MotionEvent event : events) {
            assertEquals(120f, event.getRawX(), 0f);
            assertEquals(300f + statusBar, event.getRawY(), 0f);
        }
        // Both events carry one down time, which marks them as a single gesture.
        assertEquals(events.get(0).getDownTime(), events.get(1).getDownTime());
    }
}
