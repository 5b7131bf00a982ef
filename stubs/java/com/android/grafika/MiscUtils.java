package com.android.grafika;

import android.app.Activity;

/**
 * Stand-in for the Grafika GLES sample helpers, with only the member this project calls.
 */
public class MiscUtils {

    /**
     * The display's refresh period in nanoseconds.
     */
    public static long getDisplayRefreshNsec(Activity activity) {
        float refreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        return (long) (1000000000L / refreshRate);
    }
}
