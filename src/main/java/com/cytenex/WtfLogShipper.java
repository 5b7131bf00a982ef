package com.cytenex;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Wraps buffered logging and shipping of that data.
 */
public class WtfLogShipper implements Runnable {
    private String serverUrl;
    private String DELIMITER = "======";

    private Type type = new TypeToken<Map<String, Object>>(){}.getType();
    private Gson gson;

    private final File logFile;
    private ScheduledExecutorService executor;
    private BufferedOutput bufferedOutput;

    public WtfLogShipper(String url, File logDir) {
        this.serverUrl = url;
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        // One file inside the given directory. Both this class and its BufferedOutput read and
        // write it.
        logFile = new File(logDir, "wtf-document.log");

        // Create the file if it doesn't exist.
        if (!logFile.exists()) {
            try {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        bufferedOutput = new BufferedOutput(logFile, DELIMITER);

        executor = Executors.newSingleThreadScheduledExecutor();
        // The first pass runs immediately, then 5 seconds after each pass ends.
        executor.scheduleWithFixedDelay(this, 0, 5, TimeUnit.SECONDS);
    }

    protected WtfLogShipper(String url) {
        this(url, new File("logs"));
    }

    /**
     * Outputs json entry. Wraps with document information.
     * @param docType The app defined document type.
     * @param document The object that will be serialized into json.
     */
    public void log(String docType, Object document) {
        bufferedOutput.log(docType, document);
    }

    @Override
    public void run() {
        ship();
    }

    private void ship() {
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            // A scheduled task that throws is not run again, so a missing URL stops all later
            // passes.
            throw new UrlNotConfiguredException();
        }

        // Lock so we get all logs written up to now.
        bufferedOutput.lock();

        try {
            // Read the logs into an array list.
            List<Map<String, Object>> array = new ArrayList<>();
            // New entries wait in the buffer from the lock until unlock, so the file does not change
            // while it is read and cleared.
            try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                StringBuilder sb = new StringBuilder();
                String currentLine;
                while ((currentLine = br.readLine()) != null) {
                    // Found a delimiter so read the current document into the array.
                    if (DELIMITER.equals(currentLine)) {
                        // Empty documents between consecutive delimiters are skipped.
                        if (sb.length() > 0) {
                            try {
                                Map<String, Object> doc = gson.fromJson(sb.toString(), type);
                                array.add(doc);
                            } catch (JsonParseException e) {
                                // A document cut short in the file is dropped, so the others still ship.
                                e.printStackTrace();
                            }
                            sb.delete(0, sb.length());
                        }
                    } else {
                        // Lines of one document are joined without newlines before parsing.
                        sb.append(currentLine);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Sent even when no documents were read, as an empty documents list.
            Map<String, Object> logstashEnvelope = new HashMap<>();
            logstashEnvelope.put("documents", array);

            boolean delivered = ship(logstashEnvelope);

            // Clear the log file.
            if (delivered) {
                // Opening without append empties the file. This happens only after delivery, so
                // undelivered entries stay for the next pass.
                try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(logFile)))) {
                    pw.write("");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } finally {
            // Done copying buffered output to the logFile and doing delivery with this file
            // so unlock the buffered out utility.
            bufferedOutput.unlock();
        }
    }

    private boolean ship(Map<String, Object> envelope) {
        String serialized = gson.toJson(envelope);

        // Post to service
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        // A base URL ending in a slash gives a double slash before nowpik.
        final String postUrl = String.format("%s/nowpik", serverUrl);
        RequestBody body = RequestBody.create(JSON, serialized);
        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();

        // Stays false on any network error, so the file is kept.
        boolean success = false;
        try (Response response = client.newCall(request).execute()) {
            // Only exactly 200 counts as delivered. Any other code keeps the entries for another
            // attempt.
            if (response.code() != 200) {
                Log.d("WTF-RESPONSE", "Logstash responded with: " + response.code());
            } else {
                success = true;
            }
        } catch (IOException e) {
            // failure is ok
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return success;
    }
}
