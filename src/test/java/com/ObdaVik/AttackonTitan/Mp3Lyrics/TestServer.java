/*
 * Serves fixed or slow responses over HTTP on the loopback interface, for code under test that
 * fetches content by URL. The JDK HttpServer binds to port 0 so the system picks a free port,
 * which url reads back when it builds each address. serve and serveSlowly register a handler for a
 * path and return its full URL. close stops the server at once and interrupts any handler still
 * sending.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A web server on this machine's loopback address; unknown paths answer 404. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    TestServer() throws IOException {
        // Port 0 means any free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Registering a path that is already registered throws IllegalArgumentException.
     */
    String serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sends a fixed Content-Length that equals the body size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(path);
    }

    /** A body that comes 1 KiB every 20 ms, for 10 s at the most. */
    String serveSlowly(String path) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked encoding, so the client cannot know the size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 writes of 1024 bytes make 500 KiB, and 500 pauses of 20 ms make the 10 s.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return url(path);
    }

    @Override
    public void close() {
        server.stop(0);
        // shutdownNow interrupts handlers that are sleeping in serveSlowly, which ends their loops
        // through the catch.
        executor.shutdownNow();
    }
}
