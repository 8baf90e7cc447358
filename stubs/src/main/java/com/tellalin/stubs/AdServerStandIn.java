package com.tellalin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad server (an ad service, not rebuilt): a small HTTP server on loopback. A GET
 * serves the file at that path in its folder, with "{{server}}" in .xml and .html files replaced
 * by the server's own URL, or 404; a POST (tracker events) is taken with 200. Every request is
 * recorded as "METHOD /path?query" plus " body" when there is one, so tracker and redirect hits
 * can be read back.
 */
public class AdServerStandIn {

    private final File folder;
    private final HttpServer server;
    private final List<String> hits = new ArrayList<>();

    public AdServerStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AdServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String hit = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query);
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!body.isEmpty()) {
                hit += " " + body;
            }
        }
        synchronized (hits) {
            hits.add(hit);
        }
        System.out.println("ad server: " + hit);
        byte[] response = new byte[0];
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                response = Files.readAllBytes(file.toPath());
                String name = file.getName();
                if (name.endsWith(".xml") || name.endsWith(".html")) {
                    response = new String(response, StandardCharsets.UTF_8).replace("{{server}}", getUrl())
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /**
     * Serves a folder until stopped: AdServerStandIn FOLDER [PORT].
     */
    public static void main(String[] args) throws IOException {
        AdServerStandIn standIn = new AdServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("ad server stand-in at " + standIn.getUrl());
    }
}
