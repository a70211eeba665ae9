/*
 * Stand-in stat server, for tests and the example: the real one can't be had here. JDK only,
 * listening on localhost. Run it as
 *     java stubs/server/StatServer.java [port] [forbidden action ...]
 * (port 8080 by default). Each POST body is printed as one line and kept in `bodies`; a JSON
 * object is answered 200 with result code 50000012 and the forbidden actions, anything else 400.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StatServer {
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private final String forbidden;

    /** Port 0 takes a free one. */
    public StatServer(int port, String... forbiddenActions) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StringBuilder list = new StringBuilder();
        for (String action : forbiddenActions) {
            list.append(list.length() > 0 ? "," : "").append('"').append(action).append('"');
        }
        forbidden = list.toString();
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(body.replace("\n", " "));
        bodies.add(body);
        String trimmed = body.trim();
        boolean object = trimmed.startsWith("{") && trimmed.endsWith("}");
        String reply = object
                ? "{\"result\":{\"code\":50000012,\"msg\":\"ok\"},\"body\":{\"forbiddenActions\":[" + forbidden + "]}}"
                : "{\"result\":{\"code\":40000000,\"msg\":\"not a JSON object\"}}";
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(object ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StatServer server = new StatServer(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("stat server on http://localhost:" + server.port() + "/");
    }
}
