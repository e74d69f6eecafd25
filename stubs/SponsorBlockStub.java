/*
 * Stand-in for a SponsorBlock server, for running the example on a machine without one. It is
 * written from what SponsorBlockClient sends and reads, not from any published server.
 *
 * Usage: java stubs/SponsorBlockStub.java <data.json> <port> [--fail]
 *
 * data.json is a JSON array of entries {"videoID": ..., "segments": [...]}. On
 * GET /api/skipSegments/{prefix} it answers, as a JSON array, the entries whose videoID hashes
 * (SHA-256, lowercase hex) to a value starting with prefix, or 404 when none does. With --fail it
 * answers 503 to every request, so the client's failover to its backup address can be seen.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SponsorBlockStub {
    private static final String PATH = "/api/skipSegments/";
    private static final Pattern VIDEO_ID = Pattern.compile("\"videoID\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        // Each entry's videoID hash, worked out once at start.
        Map<String, String> hashByEntry = new LinkedHashMap<>();
        for (String entry : topLevelElements(Files.readString(Path.of(args[0])))) {
            Matcher m = VIDEO_ID.matcher(entry);
            if (m.find()) hashByEntry.put(entry, sha256Hex(m.group(1)));
        }
        int port = Integer.parseInt(args[1]);
        boolean fail = args.length > 2 && args[2].equals("--fail");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path + " X-SKIP-CACHE="
                    + exchange.getRequestHeaders().getFirst("X-SKIP-CACHE"));
            if (fail) {
                send(exchange, 503, "Service Unavailable");
            } else if (!exchange.getRequestMethod().equals("GET") || !path.startsWith(PATH)) {
                send(exchange, 404, "Not Found");
            } else {
                String prefix = path.substring(PATH.length()).toLowerCase();
                List<String> matches = new ArrayList<>();
                hashByEntry.forEach((entry, hash) -> {
                    if (hash.startsWith(prefix)) matches.add(entry);
                });
                if (matches.isEmpty()) send(exchange, 404, "Not Found");
                else send(exchange, 200, "[" + String.join(",", matches) + "]");
            }
        });
        server.start();
        System.out.println("SponsorBlock stand-in on http://127.0.0.1:" + port + (fail ? " (answering 503)" : ""));
    }

    /** Splits a JSON array into the source text of its top-level elements. */
    static List<String> topLevelElements(String json) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            if (c == '[' || c == '{') {
                if (depth == 1) start = i;
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
                if (depth == 1 && start >= 0) {
                    out.add(json.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return out;
    }

    static String sha256Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
