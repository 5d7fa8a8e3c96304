/*
 * Stand-in for the app's own server (adverts and the ad-filter list) and for Weibo's user API,
 * which can't be reached here. Run: java stubs/server/AppServer.java [port] [data folder]
 * (defaults 8090 and stubs/server/data). It answers from the files in its data folder:
 *   GET /advert?app_id=ID          advert/ID.json, or code "0" when that app has no ad
 *   GET /filter?vno=N              filter.json when its vno is newer than N, else code "0"
 *   GET /2/users/show.json?uid=U   weibo/U.json, or 404
 *   GET /files/NAME                files/NAME
 * A "/files/..." link in an answer is given back as a URL of this server.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static final String NONE = "{\"code\":\"0\"}";
    private static final Pattern VNO = Pattern.compile("\"vno\"\\s*:\\s*\"?(\\d+)");
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
        System.out.println("app server on http://localhost:" + port + "/ serving " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.equals("/advert")) {
            Path ad = file("advert", query.get("app_id") + ".json");
            send(exchange, 200, "application/json", ad == null ? NONE.getBytes() : links(ad, base));
        } else if (path.equals("/filter")) {
            Path filter = file("filter.json");
            String newest = filter == null ? null : new String(Files.readAllBytes(filter), StandardCharsets.UTF_8);
            Matcher vno = newest == null ? null : VNO.matcher(newest);
            boolean newer = vno != null && vno.find() && Long.parseLong(vno.group(1)) > number(query.get("vno"));
            send(exchange, 200, "application/json", (newer ? newest : NONE).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/2/users/show.json")) {
            // Only uid is read and any access_token in the query is ignored, so every request is
            // answered without authorisation, unlike Weibo's users/show API, which requires an
            // access token.
            Path user = file("weibo", query.get("uid") + ".json");
            send(exchange, user == null ? 404 : 200, "application/json",
                    user == null ? "{\"error\":\"User does not exists!\"}".getBytes() : links(user, base));
        } else if (path.startsWith("/files/")) {
            Path served = file("files", path.substring("/files/".length()));
            String type = served == null ? null : Files.probeContentType(served);
            send(exchange, served == null ? 404 : 200, type == null ? "application/octet-stream" : type,
                    served == null ? new byte[0] : Files.readAllBytes(served));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    /** A file of the data folder, or null when there is none (or the name leaves the folder). */
    private static Path file(String... names) {
        Path path = data.resolve(Paths.get("", names)).normalize();
        return path.startsWith(data) && Files.isRegularFile(path) ? path : null;
    }

    private static byte[] links(Path json, String base) throws IOException {
        String text = new String(Files.readAllBytes(json), StandardCharsets.UTF_8);
        return text.replace("\"/files/", "\"" + base + "/files/").getBytes(StandardCharsets.UTF_8);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
