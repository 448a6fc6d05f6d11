package com.sylato.fleksy.localserver;

// Stands for the newsletter subscriber-list service that SubscribeTask talks to. It keeps the
// subscribers in memory: GET <base>/subscribers/<list>.json?email=E answers 200 with the stored
// subscriber or 404, PUT with ?email=E replaces a stored one, POST <base>/subscribers/<list>.json
// adds one (keyed by its EmailAddress). Every request needs a Basic Authorization header. It
// listens on the host and port of the string resource subscription_api_url.

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SubscriberServer extends LocalServer {

    private final Map<String, JSONObject> subscribers = new HashMap<>();

    /**
     * Starts a server for the given base URL, e.g. http://localhost:18089/api/v3.1; its requests()
     * are the methods, in order, e.g. "GET", "POST".
     */
    public static SubscriberServer start(String baseUrl) throws IOException {
        SubscriberServer server = new SubscriberServer();
        server.listen(baseUrl, URI.create(baseUrl).getPath() + "/subscribers/");
        return server;
    }

    public synchronized JSONObject subscriber(String email) {
        return subscribers.get(email);
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String email = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("email=")) {
            email = URLDecoder.decode(query.substring(6), "UTF-8");
        }
        int status;
        String body = "";
        synchronized (this) {
            requests.add(method);
            if (auth == null || !auth.startsWith("Basic ")) {
                status = 401;
            } else if ("GET".equals(method) && email != null) {
                JSONObject found = subscribers.get(email);
                status = found == null ? 404 : 200;
                body = found == null ? "" : found.toString();
            } else if ("PUT".equals(method) && email != null && subscribers.containsKey(email)) {
                status = store(read(exchange)) ? 200 : 400;
            } else if ("POST".equals(method) && email == null) {
                status = store(read(exchange)) ? 201 : 400;
            } else {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean store(String json) {
        try {
            JSONObject subscriber = new JSONObject(json);
            subscribers.put(subscriber.getString("EmailAddress"), subscriber);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
