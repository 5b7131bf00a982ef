/*
 * Robolectric tests of the Wtf Cordova plugin and its logging classes, run against two local HTTP
 * servers. The elk server collects the documents array of each posted JSON body and the wtf server
 * collects URL-decoded form bodies; each answers with a status the test can change. Tests drive
 * the plugin through CordovaHost.exec and poll the collected lists with CordovaHost.await until
 * what they expect arrives. A fixed ANDROID_ID lets them check the uuid field.
 */
package com.cytenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.cytenex.app.CordovaHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WtfTest {

    /** Listens where config.xml's elkUrl and wtfUrl point. */
    private HttpServer elk;
    private HttpServer wtf;
    /**
     * Copy-on-write lists, because the server threads add to them while the test thread reads.
     */
    private final List<JSONArray> shipped = new CopyOnWriteArrayList<>();
    private final List<String> forms = new CopyOnWriteArrayList<>();
    /**
     * volatile, so a status changed by the test is seen by the server thread on its next request.
     */
    private volatile int elkStatus = 200;
    private volatile int wtfStatus = 200;
    private CordovaHost host;

    private static HttpServer serve(int port, String path, Handler handler) throws IOException {
        // Binds to loopback only; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            // A handler that throws, for example on a body that is not JSON, answers 400 instead
            // of breaking the exchange.
            try {
                status = handler.handle(body);
            } catch (Exception e) {
                status = 400;
            }
            // A length of -1 sends no response body, and close ends the exchange.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    interface Handler {
        int handle(String body) throws Exception;
    }

    @Before
    public void start() throws Exception {
        // The fixed ports and paths have to match the URLs named in the field comment above.
        elk = serve(18470, "/nowpik", body -> {
            shipped.add(new JSONObject(body).getJSONArray("documents"));
            return elkStatus;
        });
        wtf = serve(18471, "/crash", body -> {
            forms.add(URLDecoder.decode(body, StandardCharsets.UTF_8));
            return wtfStatus;
        });
        // Fixes ANDROID_ID so that shipped documents carry the uuid device-7.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        host = new CordovaHost();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the fixed ports for the next test's start.
        elk.stop(0);
        wtf.stop(0);
    }

    /**
     * Polls every documents array shipped so far until one document's field equals value, then
     * returns it; the one-element array lets the lambda hand the match out.
     */
    private JSONObject awaitDocument(String field, String value) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        CordovaHost.await(() -> {
            for (JSONArray documents : shipped) {
                for (int i = 0; i < documents.length(); i++) {
                    JSONObject document = documents.optJSONObject(i);
                    if (value.equals(document.optString(field))) {
                        found[0] = document;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private File logFile() {
        // The file in the app's private logs directory that holds documents until they are
        // shipped.
        return new File(host.activity.getDir("logs", Context.MODE_PRIVATE), "wtf-document.log");
    }

    @Test
    public void configuredInfoLogShipsWithExtrasAndTheFileIsClearedOnlyAfterA200() throws Exception {
        // With a 500 from the server the shipment fails, so the entry must still be in the file
        // after it has been posted once.
        elkStatus = 500;
        // The argument array holds one JSON string; site and name are extras that the test expects
        // on each shipped record.
        host.exec("Wtf", "config", "['{\"logLevel\":\"INFO\",\"site\":\"north\",\"name\":\"kiosk\"}']");
        host.exec("Wtf", "log", "[\"hello\"]");

        JSONObject log = awaitDocument("message", "hello");
        assertEquals("log", log.getString("type"));
        assertEquals("INFO", log.getString("level"));
        assertEquals("device-7", log.getString("uuid"));
        assertEquals("north", log.getString("site"));
        // An extra overrides the record's own field.
        assertEquals("kiosk", log.getString("name"));
        assertTrue(new String(Files.readAllBytes(logFile().toPath())).contains("hello"));

        // Once the server answers 200 a later attempt succeeds, and await polls until the file is
        // empty.
        elkStatus = 200;
        CordovaHost.await(() -> logFile().length() == 0);
    }

    @Test
    public void stackLogsShipAtSevereWhileInfoStaysBelowTheDefaultLevel() throws Exception {
        // quiet is logged at the default level, which is above INFO, so it must not appear in any
        // batch, while a log call with a stack argument ships at SEVERE.
        host.exec("Wtf", "log", "[\"quiet\"]");
        host.exec("Wtf", "log", "[\"x\", \"stack...\"]");
        // A fatal message from the native logger is expected to ship with the logger's name.
        new NowpikNativeLogger(1).fatal("engine down");

        assertEquals("SEVERE", awaitDocument("message", "stack...").getString("level"));
        assertEquals("NowpikNativeLogger", awaitDocument("message", "engine down").getString("name"));
        for (JSONArray documents : shipped) {
            assertFalse(documents.toString().contains("quiet"));
        }
    }

    @Test
    public void nativeLoggerLevelsReachTheLogHandler() {
        NowpikNativeLogger logger = new NowpikNativeLogger(2);
        logger.info("frame ready");
        logger.warning("frame late");
        logger.error("frame dropped");
        logger.fatal("frame lost");
        List<Integer> levels = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NowpikNativeLogger")) {
            levels.add(item.type);
        }
        // fatal maps to Log.ERROR just as error does, so the four calls give INFO, WARN, ERROR,
        // ERROR.
        assertEquals(java.util.Arrays.asList(android.util.Log.INFO, android.util.Log.WARN, android.util.Log.ERROR,
                android.util.Log.ERROR), levels);
    }

    @Test
    public void analyticShipsWithTheDeviceUuid() throws Exception {
        // handled is checked at once, before the document has arrived.
        assertTrue(host.exec("Wtf", "analytic", "['{\"event\":\"open\"}']").handled);
        JSONObject analytic = awaitDocument("event", "open");
        assertEquals("analytic", analytic.getString("type"));
        assertEquals("device-7", analytic.getString("uuid"));
    }

    @Test
    public void levelNamesOutsideTheThreeKnownOnesMeanSevere() throws Exception {
        Context context = host.activity;
        host.exec("Wtf", "config", "['{\"logLevel\":\"WARNING\"}']");
        // The level is kept in preferences named after GMRLogHandler's class; a known name such as
        // WARNING is stored as given, while DEBUG is stored as SEVERE.
        assertEquals("WARNING", context.getSharedPreferences(GMRLogHandler.class.getName(), 0).getString("logLevel", null));
        host.exec("Wtf", "config", "['{\"logLevel\":\"DEBUG\"}']");
        assertEquals("SEVERE", context.getSharedPreferences(GMRLogHandler.class.getName(), 0).getString("logLevel", null));
    }

    @Test
    public void getLogsReturnsLogcatAndSubmitLogsPostsTheForm() throws Exception {
        // Fills the file named by LOGCAT_BUFFER, whose content getLogs is expected to return.
        Files.write(new File(System.getenv("LOGCAT_BUFFER")).toPath(),
                "I/Cordova: started\n".getBytes(StandardCharsets.UTF_8));
        CordovaHost.Results logs = host.exec("Wtf", "getLogs", "[]");
        assertEquals("I/Cordova: started\n", logs.await(1).getStrMessage());

        CordovaHost.Results submitted = host.exec("Wtf", "submitLogs", "[]");
        submitted.await(1);
        assertTrue(submitted.ok(0));
        String form = forms.get(0);
        // The form must carry the package, the version and the logcat text as stacktrace.
        assertTrue(form, form.contains("package=com.cytenex.app") && form.contains("version=1.0.0")
                && form.contains("stacktrace=I/Cordova: started"));

        // With 503 the call still yields a result whose message names the status code.
        wtfStatus = 503;
        CordovaHost.Results refused = host.exec("Wtf", "submitLogs", "[]");
        assertTrue(refused.await(1).getStrMessage().contains("code=503"));
    }

    @Test
    public void crashOnTheUiThreadReachesTheCrashReporter() throws Exception {
        // exec itself throws, and the test then hands the exception to the default uncaught
        // handler by hand.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> host.exec("Wtf", "crash", "[]"));
        // What Android's runtime does with an exception that escapes the main looper.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The crash report arrives as a form on the wtf server.
        CordovaHost.await(() -> !forms.isEmpty());
        assertTrue(forms.get(0).contains("I was told you wanted the app to crash."));
    }

    @Test
    public void aDocumentCutShortInTheFileIsDroppedAndTheOthersShip() throws Exception {
        // A fresh directory holding one record cut short and one whole record, separated by ======
        // lines; the broken one should be skipped and the other still sent.
        File dir = Files.createTempDirectory("logs").toFile();
        Files.write(new File(dir, "wtf-document.log").toPath(),
                "{\"message\":\"cut\n======\n{\"message\":\"whole\"}\n======\n".getBytes(StandardCharsets.UTF_8));
        // The test awaits right after construction, so the shipper is expected to start shipping
        // on its own.
        new WtfLogShipper("http://127.0.0.1:18470", dir);
        awaitDocument("message", "whole");
    }

    @Test
    public void bufferedOutputHoldsEntriesWhileLockedAndAShipperWithoutUrlStops() throws Exception {
        File file = File.createTempFile("wtf", ".log");
        BufferedOutput output = new BufferedOutput(file, "======");
        // While locked, log writes nothing to the file; unlock then writes the held entry.
        output.lock();
        output.log("log", "held");
        assertEquals(0, file.length());
        output.unlock();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("held"));

        // An empty URL makes run throw UrlNotConfiguredException.
        WtfLogShipper shipper = new WtfLogShipper("", file.getParentFile());
        assertThrows(UrlNotConfiguredException.class, shipper::run);
    }
}
