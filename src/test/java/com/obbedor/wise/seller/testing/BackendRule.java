package com.obbedor.wise.seller.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Runs the back-end stand-in on 127.0.0.1:8765 (the address the app's strings name) for one test,
 * and waits for the app's asynchronous answers by idling the main looper.
 */
public class BackendRule extends ExternalResource {

    public static final int PORT = 8765;
    private static final long TIMEOUT_MS = 15000;

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = new BackendServer(PORT);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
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
