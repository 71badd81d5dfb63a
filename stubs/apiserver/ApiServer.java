/*
 * Stand-in for the app's API server, which can't be reached from here: a small program on the JDK's
 * own HTTP server, listening on this machine only. It answers the config and banner list kept in its
 * data folder, serves the banner images from it, and keeps the device tokens it is sent in memory.
 * Run it alone with: java -cp target/classes apiserver.ApiServer [port] [data folder]
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private final HttpServer server;
    private final File dataDir;
    /** Endpoint, then username, then that user's device tokens. */
    private final Map<String, Map<String, Set<String>>> tokens = new ConcurrentHashMap<>();

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port and points the app's settings at it. */
    public static ApiServer startLocal(File dataDir) throws IOException {
        ApiServer api = new ApiServer(0, dataDir);
        System.setProperty("api.base.url", api.baseUrl());
        System.setProperty("connectivity.check.url", api.baseUrl());
        return api;
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("API stand-in at " + api.baseUrl());
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** The device tokens registered for a user at one endpoint, such as "add_android_push_user_p.php". */
    public Set<String> tokens(String endpoint, String username) {
        return tokens.computeIfAbsent(endpoint, e -> new ConcurrentHashMap<>())
                .computeIfAbsent(username, u -> ConcurrentHashMap.newKeySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        byte[] body;
        switch (path) {
            case "":
                body = "ok".getBytes(StandardCharsets.UTF_8);
                break;
            case "api_config.php":
                if (form.containsKey("api_key")) {
                    body = Files.readAllBytes(new File(dataDir, "config.json").toPath());
                } else {
                    status = 403;
                    body = "{\"error\":\"api_key is required\"}".getBytes(StandardCharsets.UTF_8);
                }
                break;
            case "api_banner_android.php":
                body = new String(Files.readAllBytes(new File(dataDir, "banners.json").toPath()), StandardCharsets.UTF_8)
                        .replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
                break;
            case "set_borsa_android_user_p.php":
            case "add_android_push_user_p.php":
                body = register(path, form).getBytes(StandardCharsets.UTF_8);
                break;
            default:
                File file = new File(dataDir, path);
                if (path.startsWith("images/") && !path.contains("..") && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Registers device_token for username in place of old_device_token: "1", or "0" without a token. */
    private String register(String endpoint, Map<String, String> form) {
        String token = form.getOrDefault("device_token", "");
        if (token.isEmpty()) {
            return "0";
        }
        Set<String> userTokens = tokens(endpoint, form.getOrDefault("username", ""));
        userTokens.remove(form.getOrDefault("old_device_token", ""));
        userTokens.add(token);
        return "1";
    }
}
