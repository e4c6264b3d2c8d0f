/*
 * Stand-in for the licence server, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 that answers auth/connect, activator/request, activator/validate and aus/lic/getter
 * with a refusal (result 1), always. It counts the requests it got per path.
 */
package com.symefen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseServerStub {
    private static final String REFUSAL =
            "{\"result\":1,\"checkValue\":\"refused\",\"signValue\":\"refused\",\"content\":\"refused\"}";
    private final HttpServer server;
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public LicenseServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String path : new String[] {"auth/connect", "activator/request",
                "activator/validate", "aus/lic/getter"}) {
            server.createContext("/" + path, exchange -> refuse(path, exchange));
        }
        server.start();
    }

    private void refuse(String path, HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        hits.merge(path, 1, Integer::sum);
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The address to hand to LicenseConfigUtils.setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
