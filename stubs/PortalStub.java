/*
 * Stand-in for the residents' portal on this machine, for runs and tests; not the real portal.
 * Run alone: java stubs/PortalStub.java 8080
 * POST darurat.php (form: type, title, body, url) keeps an alert, with ids in order; GET darurat.php
 * serves the kept alerts as a JSON array. GET and HEAD of file.php?type=T&id=N and of
 * finance_export.php answer a file named from the request. Each request is printed and kept in
 * requests as "METHOD uri | Cookie | User-Agent".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStub {
    public final HttpServer server;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> alerts = new ArrayList<>();

    public PortalStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String line = method + " " + exchange.getRequestURI() + " | " + exchange.getRequestHeaders().getFirst("Cookie")
                + " | " + exchange.getRequestHeaders().getFirst("User-Agent");
        requests.add(line);
        System.out.println(line);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String type = "application/json", file = null, body;
        if (path.equals("/darurat.php") && method.equals("POST")) {
            Map<String, String> alert = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder json = new StringBuilder("{\"id\":" + (alerts.size() + 1));
            for (String key : new String[] {"type", "title", "body", "url"}) {
                String value = alert.getOrDefault(key, "").replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                json.append(",\"").append(key).append("\":\"").append(value).append('"');
            }
            alerts.add(body = json.append('}').toString());
        } else if (path.equals("/darurat.php")) {
            body = "[" + String.join(",", alerts) + "]";
        } else if (path.equals("/file.php") && query.containsKey("type")) {
            file = query.get("type") + "-" + query.getOrDefault("id", "0") + ".pdf";
            type = "application/pdf; charset=binary";
            body = file;
        } else if (path.equals("/finance_export.php")) {
            file = "finance_export.csv";
            type = "text/csv; charset=utf-8";
            body = file;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (file != null) exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file + "\"");
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : bytes.length);
        if (!method.equals("HEAD")) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Portal stand-in on " + new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url(""));
    }
}
