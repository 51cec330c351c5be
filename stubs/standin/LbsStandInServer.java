/*
 * Stand-in for the two servers that can't be reached here: the base-station lookup service
 * (POST /bs/) and the location upload server (POST /location). JDK only, not the real services.
 * Run from the project's root: java stubs/standin/LbsStandInServer.java [port] [table]
 * (port 1080 and stubs/standin/cells.txt by default).
 */
package standin;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class LbsStandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1080;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/standin/cells.txt"));
        System.out.println("stand-in server on port " + port);
    }

    /**
     * Serves on 127.0.0.1 at the port (0: any free one). Each line of the table is a cell's fields
     * without the signal, then lat,lng,radius,address.
     */
    public static HttpServer start(int port, Path table) throws IOException {
        Map<String, String[]> cells = new HashMap<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(",");
            if (fields.length > 4) {
                int key = fields.length - 4;
                cells.put(String.join(",", Arrays.copyOf(fields, key)),
                        Arrays.copyOfRange(fields, key, fields.length));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bs/", exchange -> answer(exchange, lookUp(cells, form(exchange).get("bs"))));
        server.createContext("/location", exchange -> {
            System.out.println("location uploaded: " + form(exchange));
            answer(exchange, "ok");
        });
        server.start();
        return server;
    }

    /** Mean position and largest radius of the cells found; an empty result when none is. */
    static String lookUp(Map<String, String[]> cells, String bs) {
        int found = 0;
        double lat = 0, lng = 0, radius = 0;
        String address = "";
        for (String cell : bs == null ? new String[0] : bs.split("\\|")) {
            int signal = cell.lastIndexOf(',');
            String[] row = signal < 0 ? null : cells.get(cell.substring(0, signal));
            if (row != null) {
                lat += Double.parseDouble(row[0]);
                lng += Double.parseDouble(row[1]);
                radius = Math.max(radius, Double.parseDouble(row[2]));
                address = found++ == 0 ? row[3] : address;
            }
        }
        String result = found == 0 ? "" : String.format(Locale.ROOT,
                "{\"lat\":%.6f,\"lng\":%.6f,\"radius\":%.0f,\"address\":\"%s\"}",
                lat / found, lng / found, radius, address);
        return "{\"status\":200,\"msg\":\"ok\",\"result\":[" + result + "]}";
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
