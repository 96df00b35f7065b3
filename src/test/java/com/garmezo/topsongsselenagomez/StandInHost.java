package com.garmezo.topsongsselenagomez;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serves fixed pages on 127.0.0.1 for a test: on the port the app's track arrays name (8765), or
 * on any free port (0). A path that is not in the map answers 404.
 */
final class StandInHost {

    static final int APP_PORT = 8765;

    static HttpServer serve(int port, Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null ? page : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
