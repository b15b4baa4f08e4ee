// Stand-in for the app's server (www.app-server.example, www.server.example, dep.example), which cannot be had here.
// A JDK-only HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (http.proxyHost, http.proxyPort):
// for every server name it answers by path what the app's callers read, and prints each request it answers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServerStandIn {
    /** Each address answered, in order. */
    public static final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AppServerStandIn::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        String body;
        switch (uri.getPath()) {
            case "/bhf/status.php":
            case "/bhf/pro/countdown.php":
            case "/bhf/donate.php":
                body = "ok";
                break;
            case "/bhf/pro/current.php":
                body = query.containsKey("zeilen") ? "&zeilen=" + query.get("zeilen")
                        : "https://iris.noncd.db.de/wbt/js/index.html?profil=" + query.get("profil")
                        + "&zugtyp=" + query.get("zugtyp") + "&typ=ab&style=ab";
                break;
            default:
                body = null;
        }
        answered.add(uri.toString());
        System.out.println("server stand-in: " + uri + " -> " + (body == null ? "404" : body));
        byte[] bytes = (body == null ? "not found" : body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("server stand-in on 127.0.0.1:" + port + "; use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }
}
