package com.obbedor.wise.seller.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.APPConstants;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Runs the back-end stand-in on the host the app's strings name (127.0.0.1) for one test, on a free
 * port that the app's WEB_ROOT is pointed at, and waits for the app's asynchronous answers by
 * idling the main looper.
 */
public class BackendRule extends ExternalResource {

    /** The port of the running stand-in (the strings' 8765 outside tests). */
    public static int PORT = BackendServer.DEFAULT_PORT;
    private static final long TIMEOUT_MS = 15000;

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        // a screen of an earlier test must not receive this test's answers
        BaseActivity.baseAct = null;
        server = new BackendServer(0);
        server.start();
        PORT = server.port();
        APPConstants.WEB_ROOT = APPConstants.WEB_ROOT.replaceFirst(":\\d+/$", ":" + PORT + "/");
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Posts an action straight to the running stand-in and returns its answer (test set-up). */
    public static JsonObject post(String action, JsonObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(s.next()).getAsJsonObject();
        }
    }

    public BackendServer server() {
        return server;
    }

    /**
     * Runs what the main looper has queued until the condition holds; fails after 15 s. An answer
     * from the server reaches the main looper from OkHttp's thread, so the loop also sleeps a little
     * between rounds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted waiting for " + what);
            }
        }
    }
}
