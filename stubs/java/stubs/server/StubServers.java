/*
 * Stand-in starter for the three HTTP services that the app's model.repository clients call and that
 * cannot be had here: the search server (SearchServer), the place search (PlacesServer) and the
 * merchant payment backend (PaymentServer). Each listens on this machine at the host and port of its
 * base URL setting (RepositorySettings: search.base.url, places.base.url, swish.base.url).
 * start() is idempotent; a port already served (by an earlier start in another class loader of the
 * same JVM, e.g. a Robolectric sandbox) is left to the server there.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvarix.android.model.repository.RepositorySettings;
import stubs.data.SampleData;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServers {
    private static final Gson GSON = new Gson();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static boolean started;

    private StubServers() {}

    public static synchronized void start() {
        if (started) return;
        started = true;
        serve(RepositorySettings.getSearchBaseUrl(), new SearchServer());
        serve(RepositorySettings.getPlacesBaseUrl(), new PlacesServer());
        serve(RepositorySettings.getSwishBaseUrl(), new PaymentServer());
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        started = false;
    }

    private static void serve(String baseUrl, HttpHandler handler) {
        URI uri = URI.create(baseUrl);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            server.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), handler);
            server.start();
            servers.add(server);
        } catch (BindException e) {
            System.err.println("stub server: " + baseUrl + " is served already, leaving it to that server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The request path below the server's base URL, e.g. "posts/_search". */
    static String path(HttpExchange ex) {
        String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) params.put(URLDecoder.decode(pair, "UTF-8"), "");
                else params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return params;
    }

    static JsonElement body(HttpExchange ex) throws IOException {
        try (Reader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON of a data file, placeholders filled in, or null when there is no such file. */
    static JsonElement readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try {
            return SampleData.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
