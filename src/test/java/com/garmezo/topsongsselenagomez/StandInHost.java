/*
 * Starts a JDK HttpServer on the loopback address that answers one path. The supplier is asked on
 * every request, so a test can change the page between requests. The caller owns the returned
 * server and must stop it.
 */
package com.garmezo.topsongsselenagomez;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

/**
 * Serves one page on 127.0.0.1 for a test: on the port the app's track arrays name (APP_PORT), or
 * on any free port (0). A null body answers 404.
 */
final class StandInHost {

    static final int APP_PORT = 8765;

    static HttpServer serve(int port, String path, Supplier<byte[]> page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            byte[] body = page.get();
            // A length of -1 tells HttpServer that no body follows, so a null page gives an empty
            // 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
