// Stand-in for the shop back-end server (the real one cannot be had): a small HTTP server on
// this machine that answers the app's actions from what the screens stored.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1:&lt;port&gt;. Each request is POST /&lt;ActionName&gt; with a JSON body (the
 * action's parameters plus the app's common login fields); the answer is
 * {"IsSuccess","Message","Data","TotalCount"}. GET /&lt;key&gt; answers a stored file (pictures). Handlers are registered per action name by one
 * {@link ActionGroup} per part of the program.
 */
public class BackendServer {

    /** One action: turns the posted parameters into an answer. */
    public interface Action {
        Answer handle(Params params) throws Exception;
    }

    /** The actions of one part of the program, registered together. */
    public interface ActionGroup {
        void register(BackendServer server);
    }

    public static final int DEFAULT_PORT = 8765;

    private final int port;
    private final Store store = new Store();
    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer(int port) {
        this.port = port;
        new StartActions().register(this);
        new BaseDataActions().register(this);
        new ContactsActions().register(this);
        PurchasesActions purchases = new PurchasesActions();
        new SalesActions(purchases).register(this);
        purchases.register(this);
        new StockActions().register(this);
        new MoneyActions().register(this);
        new PrintingActions().register(this);
        new ShellActions().register(this);
        new OnlineActions().register(this);
        new CommonActions().register(this);
        new ReportActions().register(this);
    }

    public Store store() {
        return store;
    }

    /** Registers (or replaces) the handler of one action name, e.g. "LoginBusiness.PhoneLogin". */
    public void on(String actionName, Action action) {
        actions.put(actionName, action);
    }

    /** The handler registered for an action name, or null. */
    public Action action(String actionName) {
        return actions.get(actionName);
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    /** The port it listens on (the one the system chose when started with port 0). */
    public synchronized int port() {
        return http != null ? http.getAddress().getPort() : port;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Answer answer;
        int status = 200;
        String actionName = ex.getRequestURI().getPath();
        while (actionName.startsWith("/")) {
            actionName = actionName.substring(1);
        }
        Action action = actions.get(actionName);
        if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
            serveFile(ex, actionName);
            return;
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            status = 405;
            answer = Answer.fail("only POST is answered");
        } else if (action == null) {
            // Answered in the usual shape, so the screen shows the message like any refusal.
            answer = Answer.fail("unknown action: " + actionName);
        } else {
            try {
                Params params = new Params(readBody(ex.getRequestBody(), ex.getRequestHeaders()));
                // one request at a time against the store, like a transaction: no one sees half a save
                synchronized (store) {
                    answer = action.handle(params);
                }
            } catch (Exception e) {
                answer = Answer.fail("server error: " + e);
            }
        }
        byte[] out = answer.toJson().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** GET /&lt;key&gt;: the file stored under that key ("OssObject": uploaded or made here), else 404. */
    private void serveFile(HttpExchange ex, String key) throws IOException {
        JsonObject file = store.findFirst("OssObject", r -> r.has("ObjectKey") && key.equals(r.get("ObjectKey").getAsString()));
        byte[] out = file == null ? new byte[0] : java.util.Base64.getDecoder().decode(file.get("Content").getAsString());
        ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The posted JSON object. A body that is not an object (the data sync posts a JSON array and
     * sends its parameters as headers) comes as {"Body": the body, plus each request header under
     * the name the HTTP server gives it, e.g. "Contactid"}.
     */
    private static JsonObject readBody(InputStream in, Map<String, List<String>> headers) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement body = JsonParser.parseString(text);
        if (body.isJsonObject()) {
            return body.getAsJsonObject();
        }
        JsonObject withHeaders = new JsonObject();
        headers.forEach((name, values) -> withHeaders.addProperty(name, values.isEmpty() ? "" : values.get(0)));
        withHeaders.add("Body", body);
        return withHeaders;
    }

    /** Runs the stand-in alone: java stubs.backend.BackendServer [port] (default 8765). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new BackendServer(port).start();
        System.out.println("back-end stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
