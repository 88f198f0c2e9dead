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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import java.util.function.BooleanSupplier;

import stubs.backend.Answer;
import stubs.backend.BackendServer;
import stubs.backend.StartActions;

/**
 * Runs the back-end stand-in on the host the app's strings name (127.0.0.1) for one test, on a free
 * port that the app's WEB_ROOT is pointed at, and waits for the app's asynchronous answers by
 * idling the main looper.
 */
public class BackendRule extends ExternalResource {

    /** The port of the running stand-in (the strings' 8765 outside tests). */
    public static int PORT = BackendServer.DEFAULT_PORT;
    private static final long TIMEOUT_MS = 15000;

    /**
     * Classes whose static fields hold what the program keeps between screens (current screen, open
     * screens, flags, cached rows). A new process starts them from their initial values; each test
     * gets them back as they were when the first test started. Named, so that a class left out of
     * the build does not stop the tests compiling.
     */
    private static final String[] STATIC_STATE = {
            "com.obbedor.app.core.activity.BaseActivity",
            "com.obbedor.app.core.activity.BaseListActivity",
            "com.obbedor.app.core.activity.BaseTabListActivity",
            "com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter",
            "com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity",
            "com.obbedor.wise.seller.product.MerchandiseSaveActivity",
            "com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity",
    };
    /** The initial static values (collections and maps as copies of their contents). */
    private static final Map<Field, Object> INITIAL = snapshot();

    private BackendServer server;
    private boolean paidShops = true;

    /** Leaves the shops this test registers as registered: unpaid, so past their deadline. */
    public BackendRule unpaidShops() {
        paidShops = false;
        return this;
    }

    private static Map<Field, Object> snapshot() {
        Map<Field, Object> values = new LinkedHashMap<>();
        for (String name : STATIC_STATE) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v instanceof Collection) {
                        values.put(f, new ArrayList<>((Collection<?>) v));
                    } else if (v instanceof Map) {
                        values.put(f, new HashMap<>((Map<?, ?>) v));
                    } else if (!Modifier.isFinal(m)) {
                        values.put(f, v);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // not restorable: left as it is
                }
            }
        }
        return values;
    }

    /** Puts the static state back as a fresh start of the program has it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void resetStaticState() {
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            Field f = e.getKey();
            try {
                Object now = f.get(null);
                Object initial = e.getValue();
                if (now instanceof Collection && initial instanceof Collection) {
                    ((Collection) now).clear();
                    ((Collection) now).addAll((Collection) initial);
                } else if (now instanceof Map && initial instanceof Map) {
                    ((Map) now).clear();
                    ((Map) now).putAll((Map) initial);
                } else if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(null, initial instanceof Collection ? new ArrayList<>((Collection) initial)
                            : initial instanceof Map ? new HashMap<>((Map) initial) : initial);
                }
            } catch (ReflectiveOperationException | RuntimeException e2) {
                // left as it is
            }
        }
    }

    /**
     * The shared OkHttp dispatcher of the business calls (BaseBusiness keeps one client for the
     * process), or null before the first call.
     */
    private static com.squareup.okhttp.Dispatcher dispatcher() {
        try {
            Field f = Class.forName("com.obbedor.app.core.business.BaseBusiness").getDeclaredField("client");
            f.setAccessible(true);
            com.squareup.okhttp.OkHttpClient client = (com.squareup.okhttp.OkHttpClient) f.get(null);
            return client == null ? null : client.getDispatcher();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Waits until the screens' business calls have all been answered, then runs the main looper's pending work. */
    public static void settle() {
        waitUntil("the answers", () -> {
            com.squareup.okhttp.Dispatcher d = dispatcher();
            return d == null || d.getRunningCallCount() + d.getQueuedCallCount() == 0;
        });
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Waits (up to 10 s) until no business call of this test is still on its way: an answer of one
     * of this test's calls must not reach a screen of a later test, and a call left hanging must not
     * hold a slot of the client's per-host limit that a later test's calls would queue behind.
     * Calls still running after that are cancelled.
     */
    private static void finishCalls() {
        com.squareup.okhttp.Dispatcher d = dispatcher();
        if (d == null) {
            return;
        }
        long end = System.currentTimeMillis() + 10000;
        while (d.getRunningCallCount() + d.getQueuedCallCount() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (d.getRunningCallCount() + d.getQueuedCallCount() > 0) {
            System.err.println("BackendRule: business calls still running after the test: "
                    + d.getRunningCallCount() + " running, " + d.getQueuedCallCount() + " queued; cancelled");
            cancelAll(d);
            // the cancelled calls answer their screens with a failure: let that happen now
            long cancelled = System.currentTimeMillis() + 2000;
            while (d.getRunningCallCount() + d.getQueuedCallCount() > 0 && System.currentTimeMillis() < cancelled) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private static void cancelAll(com.squareup.okhttp.Dispatcher d) {
        for (String queue : new String[] {"readyCalls", "runningCalls"}) {
            try {
                Field f = com.squareup.okhttp.Dispatcher.class.getDeclaredField(queue);
                f.setAccessible(true);
                List<Object> calls;
                synchronized (d) {
                    calls = new ArrayList<>((Collection<?>) f.get(d));
                }
                for (Object call : calls) {
                    java.lang.reflect.Method cancel = call.getClass().getDeclaredMethod("cancel");
                    cancel.setAccessible(true);
                    cancel.invoke(call);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // nothing more to do
            }
        }
    }

    @Override
    protected void before() throws Throwable {
        // a screen of an earlier test must not receive this test's answers, nor its flags and
        // cached rows reach this one
        resetStaticState();
        BaseActivity.baseAct = null;
        server = new BackendServer(0);
        if (paidShops) {
            // billing is not rebuilt, so a registered shop is past its deadline: test code alone
            // stores a later one for every shop the test registers
            BackendServer.Action register = server.action(StartActions.ACT_REGISTER);
            server.on(StartActions.ACT_REGISTER, p -> {
                Answer answer = register.handle(p);
                JsonObject paid = new JsonObject();
                paid.addProperty("DeadLineDate", LocalDate.now().plusYears(1).toString());
                for (JsonObject shop : server.store().filter("Contact", r -> !r.has("DeadLineDate"))) {
                    server.store().update("Contact", shop.get("ContactId").getAsString(), paid);
                }
                return answer;
            });
        }
        server.start();
        PORT = server.port();
        APPConstants.WEB_ROOT = APPConstants.WEB_ROOT.replaceFirst(":\\d+/$", ":" + PORT + "/");
    }

    @Override
    protected void after() {
        finishCalls();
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
