/*
 * A java.util.logging handler that reset() installs as the root logger's only handler: every
 * record it accepts is echoed to Android logcat, and records at or above a configurable threshold
 * are also shipped as documents through a shared WtfLogShipper. All state is static, and config()
 * and publishAnalytics() rely on the preferences and shipper that reset() sets up, so reset() must
 * run first. The shipping threshold is persisted in SharedPreferences, and extra key/value pairs
 * from config() are merged into every shipped document.
 */
package com.cytenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class GMRLogHandler extends Handler {

    private static final String TAG = "Nowpik";

    /**
     * Attached to every shipped log record and analytic.
     */
    private static String uuid;

    private static GMRLogHandler instance;
    /**
     * Created only on the first reset(); later calls keep the first URL and directory.
     */
    private static WtfLogShipper shipper;

    private static SharedPreferences sharedPref;
    private static String LOG_LEVEL_PREF = "logLevel";

    private static Map<String, String> extraParams;

    /**
     * Threshold for shipping only, not for logcat output; SEVERE until reset() or config() changes
     * it.
     */
    private static Level logLevel = Level.SEVERE;

    private static void setupPreferences(Context context) {
        if (sharedPref == null) {
            sharedPref = context.getSharedPreferences(GMRLogHandler.class.getName(), Context.MODE_PRIVATE);
        }
    }

    /**
     * Each call builds a new instance and restores the persisted threshold, defaulting to SEVERE.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void reset(String uuid, Context context, String elkUrl) {
        if (shipper == null) {
            shipper = new WtfLogShipper(elkUrl, context.getDir("logs", Context.MODE_PRIVATE));
        }

        instance = new GMRLogHandler();
        setupPreferences(context);
        logLevel = getLevel(sharedPref.getString(LOG_LEVEL_PREF, "SEVERE"));
        GMRLogHandler.uuid = uuid;

        LogManager.getLogManager().reset();
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        // Removes any handler still on the root logger so this instance ends up as its only
        // handler.
        for(Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }

        rootLogger.addHandler(instance);
    }

    @Override public void close() {}
    @Override public void flush() {}

    /**
     * Parses a flat JSON object of strings. For {"logLevel":"INFO","app":"x"}, the threshold
     * becomes INFO and the extras become {app=x}, replacing earlier extras. The level is then
     * persisted for the next reset().
     */
    public static void config(String configJson) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> config = gson.fromJson(configJson, type);

        logLevel = getLevel(config.get(LOG_LEVEL_PREF));
        config.remove(LOG_LEVEL_PREF);

        extraParams = config;

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOG_LEVEL_PREF, logLevel.getName());
        editor.apply();
    }

    /**
     * Matching is exact and case-sensitive, so null, "info" or "FINE" all give SEVERE.
     */
    private static Level getLevel(String level) {
        return "SEVERE".equals(level) ? Level.SEVERE
                : "WARNING".equals(level) ? Level.WARNING
                : "INFO".equals(level) ? Level.INFO
                : Level.SEVERE;
    }

    @Override
    public void publish(LogRecord r) {

        if (!super.isLoggable(r)) {
            return;
        }

        String name = r.getLoggerName();
        int maxLength = 30;
        // Keeps the last 30 characters, so a 40-character name keeps characters 10 to 39.
        final String tag = name.length() > maxLength ? name.substring(name.length() - maxLength) : name;

        try {
            int level = getAndroidLevel(r.getLevel());
            android.util.Log.println(level, tag, r.getMessage());
            Throwable t = r.getThrown();
            if (t != null) {
                android.util.Log.println(level, tag, android.util.Log.getStackTraceString(t));
            }
        } catch (RuntimeException e) {
            android.util.Log.e(TAG, "Error logging message.", e);
        }

        // With the default SEVERE threshold (1000), a WARNING record (900) reaches logcat but is
        // not shipped.
        if (r.getLevel().intValue() >= logLevel.intValue()) {
            try {
                Map<Object, Object> logRecord = buildLogRecord(r);
                shipper.log("log", mergeExtras(logRecord));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Ships an arbitrary JSON object as an "analytic" document, adding the uuid and the config
     * extras.
     */
    public static void publishAnalytics(String analyticJson) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<Object, Object>>(){}.getType();
        Map<Object, Object> analytic = gson.fromJson(analyticJson, type);

        analytic.put("uuid", uuid);
        shipper.log("analytic", mergeExtras(analytic));
    }

    private Map<Object, Object> buildLogRecord(LogRecord logRecord) {
        Map<Object, Object> record = new HashMap<>();

        record.put("level", logRecord.getLevel().getName());
        record.put("name", logRecord.getLoggerName());
        record.put("message", logRecord.getMessage());
        record.put("uuid", uuid);

        Throwable t = logRecord.getThrown();
        if (t != null) {
            record.put("trace", android.util.Log.getStackTraceString(t));
        }

        return record;
    }

    /**
     * Extras overwrite same-named keys, so an extra "uuid" replaces the record's uuid. The map
     * passed in is changed and returned.
     */
    private static Map<Object, Object> mergeExtras(Map<Object, Object> logObject) {
        if (extraParams != null) {
            Iterator<Map.Entry<String, String>> iterator = extraParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> nextEntry = iterator.next();
                logObject.put(nextEntry.getKey(), nextEntry.getValue());
            }
        }

        return logObject;
    }

    /**
     * The cut-offs are the java.util.logging values for SEVERE (1000), WARNING (900) and INFO
     * (800); FINE (500) maps to DEBUG.
     */
    private static int getAndroidLevel(Level level) {
        int value = level.intValue();
        return value >= 1000 ? android.util.Log.ERROR :
                value >= 900 ? android.util.Log.WARN :
                        value >= 800 ? android.util.Log.INFO :
                                android.util.Log.DEBUG;
    }
}
