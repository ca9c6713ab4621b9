// Stand-in for the smart bulb, a device that is not rebuilt here: a small HTTP server. GET /info
// answers {"deviceId":"<id>"}, GET /on and /off switch it and answer 200, other paths 404.
// From the command line: java stubs/com/norritix/standin/StandInBulb.java [host] [port] [deviceId]
// (defaults 127.0.0.1, 80, NX-STANDIN); from a test: new StandInBulb(host, port, deviceId).
package com.norritix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInBulb implements AutoCloseable {

    private final HttpServer server;
    private final String deviceId;
    private volatile boolean on;

    public StandInBulb(String host, int port, String deviceId) throws IOException {
        this.deviceId = deviceId;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public boolean isOn() {
        return on;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/info": body = "{\"deviceId\":\"" + deviceId + "\"}"; break;
            case "/on": on = true; body = "ON"; break;
            case "/off": on = false; body = "OFF"; break;
            default: status = 404; body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        String deviceId = args.length > 2 ? args[2] : "NX-STANDIN";
        new StandInBulb(host, port, deviceId);
        System.out.println("Stand-in bulb " + deviceId + " listening on http://" + host + ":" + port + "/");
    }
}
