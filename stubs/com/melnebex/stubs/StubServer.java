/*
 * Stand-in for the two servers the app talks to: the MelneBex API (authentication/Constant.java)
 * and the DriveKit API (DriveKitCoreConstants and the modules' endpoint builders). It is not the
 * real service: one small HTTP server on 127.0.0.1 with its state in memory, every answer computed
 * from what was sent and what it holds. A request to https://HOST/path is sent here as
 * http://127.0.0.1:PORT/HOST/path once the setting "melnebex.stub.url" names this server.
 * Each area registers its endpoints in its own file (MelneBexApi, DriveKitApi, TripApi, CrashApi, ModulesApi).
 */
package com.melnebex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** The setting that points every base URL at this machine. */
    public static final String SETTING = "melnebex.stub.url";
    public static final String MELNEBEX_HOST = "/api.service.example/v2";
    public static final String DRIVEKIT_HOST = "/service.api.example";
    public static final String DRIVEKIT_SANDBOX_HOST = "/develop.api.example";

    public static final Gson GSON = new Gson();

    private static StubServer instance;

    /** Every request served, as "METHOD /path -> status", in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    /** Free-form state shared by the areas' endpoints: accounts, tokens, trips, challenges... */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** While true, every request is answered 503, as a server that is down. */
    public volatile boolean down;

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    /** Starts the one server of this JVM on a free port and points the setting at it. */
    public static synchronized StubServer get() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(SETTING, instance.url());
        }
        return instance;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        MelneBexApi.register(this);
        DriveKitApi.register(this);
        TripApi.register(this);
        CrashApi.register(this);
        ModulesApi.register(this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Clears what the endpoints hold, so that each test starts from an empty server. */
    public void clear() {
        state.clear();
        served.clear();
        down = false;
    }

    @SuppressWarnings("unchecked")
    public <T> T state(String key, java.util.function.Supplier<T> create) {
        return (T) state.computeIfAbsent(key, k -> create.get());
    }

    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    /** Registers a handler for METHOD and a path pattern (groups are handed to the handler). */
    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply = null;
        if (down) {
            reply = new Reply(503, "{}");
        } else {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    try {
                        reply = route.handler.handle(new Call(exchange, m));
                    } catch (RuntimeException e) {
                        reply = new Reply(400, GSON.toJson(Collections.singletonMap("error", String.valueOf(e))));
                    }
                    break;
                }
            }
        }
        if (reply == null) reply = new Reply(404, "{}");
        served.add(exchange.getRequestMethod() + " " + path + " -> " + reply.status);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** One request: its path groups, query, headers and body. */
    public static final class Call {
        public final HttpExchange exchange;
        public final Matcher path;
        public final String body;
        public final Map<String, String> query = new HashMap<>();

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String group(int i) {
            return path.group(i);
        }

        public JsonElement json() {
            return body.isEmpty() ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(body);
        }

        public <T> T json(Class<T> type) {
            return GSON.fromJson(body, type);
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public String contentType = "application/json; charset=utf-8";

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(int status, Object body) {
            return new Reply(status, GSON.toJson(body));
        }

        public static Reply ok(Object body) {
            return json(200, body);
        }
    }
}
