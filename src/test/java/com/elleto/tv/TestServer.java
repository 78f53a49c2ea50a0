/*
 * Answers each request from the files map on a cached thread pool, recording the path before
 * anything else. The test thread sets gate and late while handler threads read them, hence the
 * volatile fields and concurrent collections. Creating a server also rewrites the app's server
 * setting, so it must exist before Host starts the activity.
 */
package com.elleto.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The LAN server for one test, on a loopback port, with the app's server setting pointed at it:
 * each path put here answers 200 with its body, any other 404. It records the paths asked for, and
 * holds back every answer while a gate is closed, and the answer to one late path for half a second.
 */
final class TestServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> asked = new CopyOnWriteArrayList<>();
    volatile CountDownLatch gate;
    volatile String late;
    private final HttpServer http;

    TestServer() throws IOException {
        // Port 0 takes any free port; url() reads back the one given.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            try {
                // The 10 s limit means a gate that is never opened still lets the answer out,
                // after the wait.
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
                if (path.equals(late)) Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(path);
            // A length of -1 means no body, used for the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        // Each exchange gets its own thread, so one late answer does not hold back the others.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Host.setServer(url(""));
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override public void close() {
        // Stops at once; nothing listens on the port afterwards.
        http.stop(0);
    }
}
