package cc.openframeworks;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

/**
 * Stand-in for the openFrameworks engine's Java side. It loads the native stand-in library
 * (stubs/native) and keeps the running activity as the engine's context.
 * Keys and menu items are not handled by the stand-in engine.
 */
public class OFAndroid {

    private static boolean libraryLoaded = false;
    private static Activity context;

    public OFAndroid(String packageName, Activity activity) {
        context = activity;
    }

    public static synchronized void initLibrary() {
        if (!libraryLoaded) {
            System.loadLibrary("nowpikNative");
            libraryLoaded = true;
        }
    }

    public static Context getContext() {
        return context;
    }

    public void pause() {
    }

    public void resume() {
    }

    public static boolean keyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean keyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean menuItemSelected(int id) {
        return false;
    }
}
