/*
 * Stand-in for the game's server (a game server, not part of this project and not reachable here). It
 * serves the hot update of each game that has a folder in games/ (run from the project's root), and
 * prints the crash reports the app posts.
 *
 *   games/N/V.zip      version V of game N; the newest is the one with the highest V
 *   games/N/V/P.zip    patch P of version V
 *
 * Start (JDK only): java stubs/server/GameServer.java [port], on 127.0.0.1 at the port of the app's
 * request_url setting (8765) unless another is given.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GameServer {
    static final File GAMES = new File("stubs/server/games");
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php/game/resources/getMiniGameInfo", GameServer::gameInfo);
        server.createContext("/index.php/channel/api/bugsPost", GameServer::bugsPost);
        server.createContext("/games/", GameServer::file);
        server.start();
        System.out.println("Game server on " + base + ", games in " + GAMES.getAbsolutePath());
    }

    /** The newest version of the game and that version's patches. */
    static void gameInfo(HttpExchange exchange) throws IOException {
        String miniId = form(exchange.getRequestURI().getRawQuery()).get("mini_id");
        File game = new File(GAMES, String.valueOf(miniId));
        TreeMap<Integer, File> versions = zips(game);
        if (versions.isEmpty()) {
            send(exchange, 200, "{\"code\":404,\"msg\":\"no game " + miniId + "\"}");
            return;
        }
        int id = versions.lastKey();
        StringBuilder patches = new StringBuilder();
        for (int patch : zips(new File(game, "" + id)).keySet()) {
            patches.append(patches.length() == 0 ? "" : ",")
                    .append("{\"id\":").append(patch).append(",\"path\":\"").append(base)
                    .append("games/").append(miniId).append('/').append(id).append('/').append(patch).append(".zip\"}");
        }
        send(exchange, 200, "{\"code\":0,\"msg\":\"success\",\"id\":" + id + ",\"path\":\"" + base + "games/" + miniId
                + "/" + id + ".zip\",\"patch\":[" + patches + "]}");
    }

    /** The zips named by a number in the folder, by that number. */
    static TreeMap<Integer, File> zips(File folder) {
        TreeMap<Integer, File> zips = new TreeMap<>();
        File[] files = folder.listFiles((dir, name) -> name.matches("\\d+\\.zip"));
        for (File file : files == null ? new File[0] : files) {
            zips.put(Integer.valueOf(file.getName().replace(".zip", "")), file);
        }
        return zips;
    }

    static void bugsPost(HttpExchange exchange) throws IOException {
        Map<String, String> report = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("Crash report: mini_id=" + report.get("mini_id") + " channel_id=" + report.get("channel_id")
                + " system_info=" + report.get("system_info") + "\n" + report.get("msg"));
        send(exchange, 200, "{\"errCode\":0,\"data\":\"report received\"}");
    }

    static void file(HttpExchange exchange) throws IOException {
        File file = new File(GAMES, exchange.getRequestURI().getPath().substring("/games/".length()));
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv[1] == null ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
