package com.cytenex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Handles buffering document entries with lock and unlock.
 * <p>
 * A secondary output buffer allows features to buffer logging while some other activity
 * has the file locked. Data is inserted into the buffer when locked. Data is flushed
 * out on unlock().
 */
class BufferedOutput {
    protected StringBuffer buffer;
    protected boolean locked = false;
    protected Object mutex = new Object();

    /**
     * Target type for turning any document into a string-keyed map, so the envelope fields can be
     * added as map entries.
     */
    private Type type = new TypeToken<Map<String, Object>>(){}.getType();
    private Gson gson;

    private final File logFile;
    private String delimiter;

    public BufferedOutput(File logFile, String delimiter) {
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        this.logFile = logFile;
        this.delimiter = delimiter;
    }

    /**
     * Starts a buffer zone where the logFile cannot be accessed.
     */
    public void lock() {
        synchronized(mutex) {
            // Each lock starts an empty buffer. Unlock writes it to the file and sets it to null.
            buffer = new StringBuffer();
            locked = true;
        }
    }

    /**
     * Commit the locked zone. Unlocks and puts out everything found in the buffer.
     */
    public void unlock() {
        synchronized(mutex) {
            // Cleared and flushed under the same mutex, so no _log call can write straight to the
            // file between the two steps and reorder entries.
            locked = false;
            dequeueBuffer();
        }
    }

    /**
     * Outputs json entry. Wraps with document information and queues buffered output
     * if the buffer is locked.
     * @param docType The app defined document type.
     * @param document The object that will be serialized into json.
     */
    public void log(String docType, Object document) {
        Map<String, Object> json;
        if (!(document instanceof String)) {
            String serialized = gson.toJson(document);
            // Serializing and then parsing back turns any object into a map. Dates inside it come
            // out in the pattern set in the constructor.
            json = gson.fromJson(serialized, type);
        } else {
            json = new HashMap<>();
            json.put("message", document);
        }

        // These keys are written after the document's own fields, so a document field named type,
        // id or deviceDate is replaced.
        json.put("type", docType);
        json.put("id", UUID.randomUUID());
        json.put("deviceDate", new Date());

        String serialized = gson.toJson(json);
        _log(serialized);
    }

    protected void _log(String serialized) {
        System.out.println("Alex trying to log to: " + logFile.getAbsolutePath());
        synchronized (mutex) {
            // While locked, entries go to the buffer in the same layout the file uses: the JSON
            // line, then the delimiter line.
            if (locked) {
                buffer.append(serialized + "\n");
                buffer.append(delimiter + "\n");
                return;
            }

            // Append mode keeps earlier entries. The file is closed before the mutex is released.
            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)))) {
                out.println(serialized);
                out.println(delimiter);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies all buffered content into the logFile.
     */
    protected void dequeueBuffer() {
        try {
            synchronized (mutex) {
                BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                writer.write(buffer.toString());
                writer.flush();
                writer.close();
                buffer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
