package com.sylato.fleksy.localserver;

// Stands for the timeline part of the Twitter REST service that the Twitter kit's statuses service
// reads. It keeps the tweets put into it in memory: GET <base>statuses/user_timeline.json
// ?screen_name=U&count=N answers the user's last N tweets, newest first, as a JSON array of
// {"text"}. It listens on the host and port of the string resource twitter_api_url.

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TimelineServer extends LocalServer {

    private final Map<String, List<String>> tweets = new HashMap<>();

    /** Starts a server for the given base URL, e.g. http://127.0.0.1:18097/1.1/ */
    public static TimelineServer start(String baseUrl) throws IOException {
        TimelineServer server = new TimelineServer();
        server.listen(baseUrl, URI.create(baseUrl).getPath() + "statuses/user_timeline.json");
        return server;
    }

    /** Adds a tweet of the user as the newest on the timeline. */
    public synchronized void putTweet(String screenName, String text) {
        tweets.computeIfAbsent(screenName, k -> new ArrayList<>()).add(0, text);
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        int status = 200;
        JSONArray body = new JSONArray();
        synchronized (this) {
            List<String> timeline = tweets.getOrDefault(query.get("screen_name"), new ArrayList<>());
            try {
                int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
                for (int i = 0; i < timeline.size() && i < count; i++) {
                    body.put(new JSONObject().put("text", timeline.get(i)));
                }
            } catch (NumberFormatException | JSONException e) {
                status = 400;
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
