// Stand-in for the game API server: GET /games/{id} and GET /games/by-code/{code}, answered from
// stubs/games.json on 127.0.0.1. The start runs it in-process; alone it runs as
// java -cp <android-all jar for org.json> stubs/java/com/fenvalor/stubs/GameApiServer.java <port>
package com.fenvalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class GameApiServer {

    private GameApiServer() {
    }

    public static void main(String[] args) throws IOException, JSONException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get("stubs/games.json"));
        System.out.println("GameApiServer listening on " + baseUrl(server));
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server on the port (0 picks a free one) with the games in the file. */
    public static HttpServer start(int port, Path gamesFile) throws IOException, JSONException {
        JSONArray games = new JSONArray(new String(Files.readAllBytes(gamesFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/games/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getRawPath().substring("/games/".length());
            boolean byCode = path.startsWith("by-code/");
            String key = URLDecoder.decode(
                    byCode ? path.substring("by-code/".length()) : path, StandardCharsets.UTF_8);
            JSONObject game = find(games, byCode ? "code" : "id", key);
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                send(exchange, 401, "{\"message\":\"Unauthorized\"}");
            } else if (game == null) {
                send(exchange, 404, "{\"message\":\"Game not found\"}");
            } else {
                send(exchange, 200, "{\"data\":" + game + "}");
            }
        });
        server.start();
        return server;
    }

    private static JSONObject find(JSONArray games, String field, String value) {
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i);
            if (game != null && value.equals(game.optString(field))) {
                return game;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
