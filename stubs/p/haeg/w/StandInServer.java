// Stand-in for the server that receives the library's requests, which cannot be had here.
// It listens on loopback, accepts a POST on any path, keeps each path and JSON body in arrival
// order, prints a line for each, and answers {}.
package p.haeg.w;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {

    /** One request as it arrived. */
    public static final class Received {
        public final String path;
        public final JSONObject body;

        Received(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    /** Port 0 picks a free one. */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Received request;
            try {
                request = new Received(exchange.getRequestURI().getPath().substring(1), new JSONObject(text));
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            System.out.println("stand-in server: POST /" + request.path + " " + request.body);
            synchronized (received) {
                received.add(request);
                received.notifyAll();
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    /** Waits up to timeoutMillis for at least count requests, then returns all received so far. */
    public List<Received> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            long left;
            while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                received.wait(left);
            }
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
