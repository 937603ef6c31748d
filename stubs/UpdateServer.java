// Stand-in for the update server, which can't be had here: the JDK's HTTP server on port 7110.
// It serves a folder holding releases.tsv (one release a line: cityCode, productCode, versionName,
// versionDesc, apkPath, apkRoute, tab-separated) and the APK files.
// Run: java stubs/UpdateServer.java <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]));
    }

    public static HttpServer start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(7110), 0);
        server.createContext("/ExceptionManageSystem/apkVersion/getApkVersion2", exchange ->
                send(exchange, newest(folder, exchange).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            send(exchange, Files.isRegularFile(file) ? Files.readAllBytes(file) : null);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The newest release of the asked city and product above the asked version. */
    private static String newest(Path folder, HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        String[] best = null;
        for (String line : Files.readAllLines(folder.resolve("releases.tsv"))) {
            String[] r = line.split("\t", -1);
            if (r[0].equals(query.get("cityCode")) && r[1].equals(query.get("productCode"))
                    && compare(r[2], query.get("version")) > 0 && (best == null || compare(r[2], best[2]) > 0)) {
                best = r;
            }
        }
        if (best == null) {
            return "{\"s\":\"none\"}";
        }
        return "{\"s\":\"ok\",\"v\":{\"versionName\":" + quote(best[2]) + ",\"versionDesc\":" + quote(best[3])
                + ",\"apkPath\":" + quote(best[4]) + ",\"apkRoute\":" + quote(best[5]) + "}}";
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
