/*
 * The report is posted synchronously on the crashing thread, and a failure to send is only logged,
 * so the previously installed handler still runs.
 */
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Small working replacement for the crash reporter library's ExceptionHandler (com.nullwire.trace),
 * which no registry serves. register fills G and installs an uncaught-exception handler that posts
 * the trace, with the app and device details, as a form to G.URL, then hands the throwable on to
 * the handler that was installed before.
 */
public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    public static void register(Context context, String url) {
        G.URL = url;
        G.APP_PACKAGE = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(G.APP_PACKAGE, 0);
            G.APP_VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read the app version.", e);
        }
        G.PHONE_MODEL = Build.MODEL;
        G.ANDROID_VERSION = Build.VERSION.RELEASE;

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof Reporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new Reporter(previous));
        }
    }

    static void submit(String stacktrace) throws IOException {
        FormBody form = new FormBody.Builder()
                .add("package", G.APP_PACKAGE)
                .add("version", G.APP_VERSION)
                .add("device", G.PHONE_MODEL)
                .add("os", G.ANDROID_VERSION)
                .add("stacktrace", stacktrace)
                .build();
        Request request = new Request.Builder().url(G.URL).post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Log.d(TAG, "Crash report answered " + response.code());
        }
    }

    private static class Reporter implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Reporter(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                submit(Log.getStackTraceString(throwable));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to send the crash report.", e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
