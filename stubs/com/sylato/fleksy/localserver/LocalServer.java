package com.sylato.fleksy.localserver;

// The part the local stand-in servers share: an HTTP server on the host and port of a URL, and the
// list of the requests it has had.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

abstract class LocalServer {

    private HttpServer http;
    final List<String> requests = new ArrayList<>();

    /** Listens on the host and port of the URL and hands the requests under the path to handle. */
    final void listen(String url, String path) throws IOException {
        URI uri = URI.create(url);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext(path, this::handle);
        http.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    public void stop() {
        http.stop(0);
    }

    /** The requests received so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }
}
