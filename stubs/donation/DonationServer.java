/*
 * Stand-in for the donation web service, which can't be had here: a small HTTP server on loopback
 * that the https URL handler (donation.https.Handler) carries the app's posts to. It tells the
 * three posts apart by their parameters: t and e ask for an order (a new order id and payload
 * token), i and p confirm a purchase, i and r report a failed one; anything else gets 400.
 * It prints nothing; the k= value is dropped before a post is recorded.
 */
package donation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DonationServer {

    private static HttpServer server;
    private static final AtomicInteger orders = new AtomicInteger(1000);
    private static final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

    /** Starts the server on first use; its loopback port. */
    public static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", DonationServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** The accepted posts, in order, each with its parameters but k. */
    public static List<Map<String, String>> posts() {
        return posts;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        params.remove("k");

        String answer = "";
        int code = 200;
        if (params.containsKey("t") && params.containsKey("e"))
            answer = "{\"IID\":\"" + orders.incrementAndGet() + "\",\"PAYLOAD\":\""
                    + UUID.randomUUID().toString().replace("-", "") + "\"}";
        else if (!params.containsKey("i") || !(params.containsKey("p") || params.containsKey("r")))
            code = 400;
        if (code == 200)
            posts.add(params);

        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
