/*
 * Stand-in for GPD's online licence server, asked by the GEN-KEY service code (ServiceUtils.generateLicenseOnline)
 * whether more licence keys may be generated. It always refuses (HTTP 403) and never makes a key.
 * Run: java -cp <classes> com.calmevo.stubs.LicenceServer [port]   (default 8765, on 127.0.0.1)
 */
package com.calmevo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "This license is not authorized to generate more keys.".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }
}
