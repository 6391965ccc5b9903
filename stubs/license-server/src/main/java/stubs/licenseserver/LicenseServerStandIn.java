/*
 * Stand-in for the licence server (the licUrl setting), for tests and local runs. It issues no
 * licence: every request, whatever its path or body, gets HTTP 403 with a short refusal text.
 */
package stubs.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn {
    private static final String REFUSAL = "License request refused: this licence server stand-in issues no licences";

    private LicenseServerStandIn() {
    }

    /**
     * Starts the server on the loopback address; port 0 picks a free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
