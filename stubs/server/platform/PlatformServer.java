/*
 * Stand-in for the platform's server, which can't be had here: answers the SDK's init POST (form fields pf, pid,
 * gameid) on 127.0.0.1 from the games listed in stubs/server/games.txt. A known game gets state 1 and its page
 * addresses on this server; an unknown game or a missing field gets state 0 and a msg saying why. The pages
 * themselves are the platform's and are not served.
 * Start it alone with: java stubs/server/platform/PlatformServer.java [port]
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PlatformServer {
    public static final Path GAMES = Paths.get("stubs", "server", "games.txt");

    private final HttpServer server;
    private final Map<String, String[]> games = new HashMap<>();

    private PlatformServer(int port, Path gamesFile) throws IOException {
        for (String line : Files.readAllLines(gamesFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (!line.startsWith("#") && fields.length == 3) {
                games.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/init", this::handleInit);
        server.start();
    }

    /** Starts on the given port, 0 for a free one. */
    public static PlatformServer start(int port) throws IOException {
        return new PlatformServer(port, GAMES);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String initUrl() {
        return baseUrl() + "init";
    }

    public void stop() {
        server.stop(0);
    }

    private void handleInit(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        String missing = null;
        for (String field : new String[]{"pf", "pid", "gameid"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                missing = field;
                break;
            }
        }
        String[] game = games.get(form.get("gameid"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer = refusal("init takes a POST");
        } else if (missing != null) {
            answer = refusal("missing field: " + missing);
        } else if (game == null) {
            answer = refusal("unknown game: " + form.get("gameid"));
        } else {
            String base = baseUrl();
            answer = "{\"state\":1,\"msg\":\"ok\",\"data\":{"
                    + pair("gameid", game[0]) + "," + pair("gamename", game[1]) + ","
                    + pair("login_url", base + "login/") + "," + pair("pay_url", base + "pay/") + ","
                    + pair("close_url", base + "close/") + "," + pair("buoy_url", base + "buoy/") + ","
                    + pair("request_url", base) + "," + pair("is_show_buoy", game[2]) + "}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String refusal(String msg) {
        return "{\"state\":0," + pair("msg", msg) + "}";
    }

    private static String pair(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        PlatformServer platform = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("init address: " + platform.initUrl());
    }
}
