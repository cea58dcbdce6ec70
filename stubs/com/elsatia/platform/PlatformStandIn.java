// Stand-in for the platform server that commands the containers, which is not served here; written from the
// requests the container sends it (<platformURL>/container/<containerId>/...).
package com.elsatia.platform;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain HTTP server on a loopback port. It answers a request with the file of the same path under its folder (404 when
 * there is none), answers 503 to the next requests of a path when told to, and records every request it receives.
 */
public final class PlatformStandIn implements Closeable {

    private final HttpServer _server;
    private final Path _folder;
    private final Map<String, Integer> _unavailable = new HashMap<>();
    private final List<Received> _received = new ArrayList<>();

    /**
     * Starts serving.
     *
     * @param port   the port on 127.0.0.1, 0 for any free one
     * @param folder the folder whose files are served
     */
    public PlatformStandIn(int port, File folder) throws IOException {
        _folder = folder.toPath().toAbsolutePath().normalize();
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::answer);
        _server.start();
    }

    /**
     * @return the URL to use as the platform URL, http://127.0.0.1:&lt;port&gt;
     */
    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /**
     * Makes the next requests to a path answer 503.
     */
    public synchronized void answerUnavailable(String path, int count) {
        _unavailable.put(path, count);
    }

    /**
     * @return the requests received so far, oldest first
     */
    public synchronized List<Received> getReceived() {
        return new ArrayList<>(_received);
    }

    @Override
    public void close() {
        _server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int left;
        synchronized (this) {
            _received.add(new Received(path, exchange.getRequestHeaders()));
            left = _unavailable.getOrDefault(path, 0);
            if (left > 0) {
                _unavailable.put(path, left - 1);
            }
        }
        Path file = _folder.resolve(path.substring(1)).normalize();
        byte[] body = null;
        int code;
        if (left > 0) {
            code = 503;
        } else if (file.startsWith(_folder) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            code = 200;
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, (body == null) ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * A request received: its path and headers.
     */
    public static final class Received {
        private final String _path;
        private final Headers _headers;

        Received(String path, Headers headers) {
            _path = path;
            _headers = headers;
        }

        public String getPath() {
            return _path;
        }

        /**
         * @return the first value of the header, or null
         */
        public String getHeader(String name) {
            return _headers.getFirst(name);
        }
    }

    /**
     * Serves a folder on 127.0.0.1 until the process is stopped. Arguments: the port and the folder.
     */
    public static void main(String[] args) throws IOException {
        PlatformStandIn standIn = new PlatformStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Platform stand-in serving " + args[1] + " at " + standIn.getUrl());
    }
}
