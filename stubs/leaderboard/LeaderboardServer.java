// A stand-in for the game's leaderboard server, used by the tests and the start. It answers the
// scripts ScoreService posts to (registerMain.php, changeUsernameMain.php, submitMain.php,
// submitAndGetRankMain.php, getScoreNEWSystemMain.php, getScoreOLDSystemMain.php) on loopback,
// keeping players and scores in memory only.
package leaderboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory leaderboard server on 127.0.0.1. Players get numeric ids 1, 2, 3... and each player
 * holds at most one score per discipline. The score lists show every registered player, with 0
 * for one who has no score there yet. The period parameter of the score lists is ignored.
 * <p>
 * Replies declare ISO-8859-1 but carry each name as its UTF-8 bytes, because ScoreService
 * re-encodes every parsed name to ISO-8859-1 and decodes the bytes as UTF-8.
 */
public class LeaderboardServer {
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
    private static final String NO = "<message status=\"NO\"/>";
    private static final int MAX_ROWS = 100;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    /** Player names by id. */
    private final Map<Integer, String> players = new TreeMap<>();
    /** Scores by discipline, then by player id. */
    private final Map<String, Map<Integer, Long>> scores = new HashMap<>();
    private int lastId = 0;

    /**
     * Creates a server that will listen on 127.0.0.1 at the given port once started.
     *
     * @param port the TCP port to bind
     */
    public LeaderboardServer(int port) {
        this.port = port;
    }

    /**
     * Binds 127.0.0.1 at the port and starts answering requests. Players and scores are kept
     * across a stop and a later start of the same instance.
     *
     * @throws IOException if the port cannot be bound
     * @throws IllegalStateException if the server is already running
     */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        created.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        created.setExecutor(executor);
        created.start();
        server = created;
    }

    /**
     * Stops answering and releases the port. Does nothing if the server is not running.
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdown();
        server = null;
        executor = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String script = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!isScript(script)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> params;
            try {
                params = parseForm(new String(body, StandardCharsets.ISO_8859_1));
            } catch (IllegalArgumentException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            // The markup is ASCII, so only the names differ between UTF-8 and ISO-8859-1: they go
            // out as their UTF-8 bytes.
            byte[] reply = (XML_DECLARATION + answer(script, params)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    private static boolean isScript(String path) {
        switch (path) {
            case "/registerMain.php":
            case "/changeUsernameMain.php":
            case "/submitMain.php":
            case "/submitAndGetRankMain.php":
            case "/getScoreNEWSystemMain.php":
            case "/getScoreOLDSystemMain.php":
                return true;
            default:
                return false;
        }
    }

    /** Parses an application/x-www-form-urlencoded body; the first value of a name wins. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Returns the message element answering a known script. */
    private synchronized String answer(String script, Map<String, String> params) {
        switch (script) {
            case "/registerMain.php":
                return register(params.get("playerID"), params.getOrDefault("userName", ""));
            case "/changeUsernameMain.php":
                return changeUsername(params.get("playerID"), params.getOrDefault("userName", ""));
            case "/submitMain.php":
                return submit(params, false);
            case "/submitAndGetRankMain.php":
                return submit(params, true);
            default:
                return scoreList(params.get("playerID"), params.getOrDefault("disciplineID", ""));
        }
    }

    private String register(String playerId, String userName) {
        Integer id = knownPlayer(playerId);
        if (id == null) {
            id = ++lastId;
            players.put(id, userName.isEmpty() ? "Player" + id : userName);
        }
        return userReply(id);
    }

    private String changeUsername(String playerId, String userName) {
        Integer id = knownPlayer(playerId);
        if (id == null || userName.isEmpty()) {
            return NO;
        }
        players.put(id, userName);
        return userReply(id);
    }

    private String submit(Map<String, String> params, boolean withRank) {
        Integer id = knownPlayer(params.get("playerID"));
        Long score = parseScore(params.get("score"));
        if (id == null || score == null) {
            return NO;
        }
        Map<Integer, Long> discipline =
                scores.computeIfAbsent(params.getOrDefault("disciplineID", ""), key -> new HashMap<>());
        Long held = discipline.get(id);
        if ("YES".equalsIgnoreCase(params.get("save")) || held == null || score > held) {
            discipline.put(id, score);
        }
        if (!withRank) {
            return "<message status=\"YES\"/>";
        }
        return "<message status=\"YES\" rank=\"" + rank(discipline, discipline.get(id)) + "\"/>";
    }

    private String scoreList(String playerId, String disciplineId) {
        Integer id = knownPlayer(playerId);
        if (id == null) {
            return NO;
        }
        // Every registered player is listed; one with no score in the discipline yet shows 0.
        Map<Integer, Long> discipline = new HashMap<>();
        for (Integer player : players.keySet()) {
            discipline.put(player, scores.getOrDefault(disciplineId, Map.of()).getOrDefault(player, 0L));
        }
        StringBuilder xml = new StringBuilder("<message status=\"YES\">");
        Long own = discipline.get(id);
        xml.append("<scoreUser name=\"").append(escape(players.get(id)))
                .append("\" score=\"").append(own)
                .append("\" rank=\"").append(rank(discipline, own))
                .append("\" facebookId=\"\"/>");
        List<Map.Entry<Integer, Long>> rows = new ArrayList<>(discipline.entrySet());
        // Best score first; equal scores in the order the players registered.
        rows.sort((a, b) -> a.getValue().equals(b.getValue())
                ? Integer.compare(a.getKey(), b.getKey())
                : Long.compare(b.getValue(), a.getValue()));
        for (Map.Entry<Integer, Long> row : rows.subList(0, Math.min(rows.size(), MAX_ROWS))) {
            xml.append("<score pid=\"").append(row.getKey())
                    .append("\" name=\"").append(escape(players.get(row.getKey())))
                    .append("\" score=\"").append(row.getValue())
                    .append("\" rank=\"").append(rank(discipline, row.getValue()))
                    .append("\" facebookId=\"\"/>");
        }
        return xml.append("</message>").toString();
    }

    private String userReply(int id) {
        return "<message status=\"YES\"><user id=\"" + id + "\" name=\"" + escape(players.get(id))
                + "\"/></message>";
    }

    /** Returns the id of a registered player, or null for "0", a missing or an unknown id. */
    private Integer knownPlayer(String playerId) {
        if (playerId == null) {
            return null;
        }
        try {
            int id = Integer.parseInt(playerId.trim());
            return players.containsKey(id) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long parseScore(String score) {
        if (score == null) {
            return null;
        }
        try {
            return Long.parseLong(score.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One plus the number of players with a strictly higher score. */
    private static int rank(Map<Integer, Long> discipline, long score) {
        int higher = 0;
        for (long other : discipline.values()) {
            if (other > score) {
                higher++;
            }
        }
        return higher + 1;
    }

    /**
     * Escapes a name for a double-quoted attribute. Tabs and line breaks become character
     * references so the parser keeps them; other characters XML 1.0 cannot carry are dropped.
     */
    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\t':
                    out.append("&#9;");
                    break;
                case '\n':
                    out.append("&#10;");
                    break;
                case '\r':
                    out.append("&#13;");
                    break;
                default:
                    if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
