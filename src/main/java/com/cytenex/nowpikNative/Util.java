/*
 * Static helpers that read app and display state through ContextHolder's context: a private
 * storage directory, the native library directory, display density, rotation in degrees, and an
 * ActivityInfo orientation constant worked out from rotation and pixel size. Each call queries the
 * system again; no value is cached.
 */
package com.cytenex.nowpikNative;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

public class Util {

    private static String TAG = "Util";

    //get the location of where we have access to the apks storage
    public static String GetStorageLocation() {
        // getDir creates the directory when it is missing; only its path is returned.
        return ContextHolder.getContext().getDir("binary", 1904).getPath();
    }

    //get the rotation of the screen (compass rotation)
    public static int GetScreenRotation() {

        final int rotation = ((WindowManager) ContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps Surface.ROTATION_* to degrees; any other value falls through to 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:

                return 180;

            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    public static int GetScreenOrientation() {
        final WindowManager windowManager = (WindowManager) ContextHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        final DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        int result;

        // Decides whether the display's natural orientation is portrait: upright or upside down
        // and taller than wide, or turned a quarter and wider than tall. Otherwise the device is
        // treated as landscape-natural, and the table shifts by a quarter turn. Example: rotation
        // 90 at 1920x1080 takes this branch and gives LANDSCAPE, while rotation 90 at 1080x1920
        // takes the else branch and gives PORTRAIT.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (dm.heightPixels > dm.widthPixels)) ||
                (((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) && dm.widthPixels > dm.heightPixels)) {

            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                // Unknown rotation values fall back to portrait and are logged.
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    Log.e(TAG, "Unknown screen orientation.");
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    Log.e(TAG, "Unknown screen orientation.");
                    break;
            }
        }

        return result;
    }

    //get the location of where our library was extracted to
    public static String GetLibLocation() {
        ApplicationInfo appInfo;
        appInfo = ContextHolder.getContext().getApplicationInfo();
        // Directory where the installer extracted the app's native libraries.
        return appInfo.nativeLibraryDir;
    }

    //get pixel density of the device (screen space conversion to pixel location)
    public static float GetPixelDensity() {
        DisplayMetrics metrics;
        metrics = ContextHolder.getContext().getResources().getDisplayMetrics();
        // Density is pixels per dp: at 2.0, 16 dp is 32 px.
        return metrics.density;
    }
}
