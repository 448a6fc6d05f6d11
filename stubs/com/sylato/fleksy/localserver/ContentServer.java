package com.sylato.fleksy.localserver;

// Stands for the GIF search server, the sticker server and the Imoji search server the keyboard's
// content panels query. It answers their searches from a small set of local images (1x1 GIFs of
// one colour each, with keywords) and serves those images. It listens on the host and port of the
// string resource content_endpoint; gif_api_url, sticker_api_url and imoji_api_url point into it.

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
import java.util.Locale;
import java.util.Map;

public final class ContentServer extends LocalServer {

    /** A local image: its name, the words it is found by and its colour. */
    public static final class Image {
        public final String name;
        public final String[] keywords;
        public final int rgb;

        Image(String name, int rgb, String... keywords) {
            this.name = name;
            this.rgb = rgb;
            this.keywords = keywords;
        }

        boolean matches(String query) {
            for (String word : query.toLowerCase(Locale.US).split("[ +]+")) {
                if (word.isEmpty()) continue;
                for (String keyword : keywords) {
                    if (keyword.contains(word) || word.contains(keyword)) return true;
                }
            }
            return false;
        }
    }

    public static final List<Image> IMAGES = List.of(
            new Image("cat", 0xff8800, "cat", "cats", "kitten", "pets"),
            new Image("dog", 0x885500, "dog", "dogs", "puppy", "pets"),
            new Image("happy", 0xffdd00, "happy", "yes", "smile", "reactions"),
            new Image("sad", 0x3366cc, "sad", "no", "cry", "reactions"),
            new Image("thumbsup", 0x22aa44, "thumbs", "up", "yes", "ok", "reactions"));

    private final String base;

    private ContentServer(String base) {
        this.base = base;
    }

    /** The requests() are the paths and queries asked. */
    public static ContentServer start(String endpoint) throws IOException {
        ContentServer server = new ContentServer(endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint);
        server.listen(endpoint, "/");
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        synchronized (this) {
            requests.add(uri.toString());
        }
        try {
            if (path.startsWith("/img/")) {
                String name = path.substring(5, path.lastIndexOf('.'));
                Image image = find(name);
                if (image == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/gif", gif(image.rgb));
                }
            } else if (path.equals("/gif/v1/search")) {
                sendJson(exchange, new JSONObject().put("results", gifResults(matching(query.get("tag")))));
            } else if (path.equals("/gif/v1/trending")) {
                sendJson(exchange, new JSONObject().put("results", gifResults(IMAGES)));
            } else if (path.equals("/gif/v1/tags")) {
                JSONArray tags = new JSONArray();
                for (Image image : IMAGES) {
                    tags.put(new JSONObject().put("name", image.keywords[0]).put("path", image.keywords[0]).put("image", url(image, "gif")));
                }
                sendJson(exchange, new JSONObject().put("tags", tags));
            } else if (path.equals("/stickers/api/v1/search") || path.equals("/stickers/api/v1/category")) {
                String term = query.containsKey("keyword") ? query.get("keyword") : query.get("name");
                sendJson(exchange, new JSONObject().put("results", stickerResults(matching(term))));
            } else if (path.equals("/stickers/api/v1/categories")) {
                JSONArray results = new JSONArray();
                for (Image image : IMAGES) {
                    results.put(new JSONObject().put("_id", image.keywords[0]).put("name", image.keywords[0]).put("cover_url", url(image, "gif")).put("url", url(image, "gif")));
                }
                sendJson(exchange, new JSONObject().put("results", results));
            } else if (path.equals("/imoji/search")) {
                JSONArray results = new JSONArray();
                for (Image image : matching(query.get("query"))) {
                    results.put(new JSONObject().put("id", "imoji-" + image.name).put("url", url(image, "gif")).put("thumb", url(image, "gif")));
                }
                sendJson(exchange, new JSONObject().put("results", results));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Image find(String name) {
        for (Image image : IMAGES) {
            if (image.name.equals(name)) return image;
        }
        return null;
    }

    private static List<Image> matching(String term) {
        List<Image> found = new ArrayList<>();
        if (term == null) return found;
        for (Image image : IMAGES) {
            if (image.matches(term)) found.add(image);
        }
        return found;
    }

    private String url(Image image, String extension) {
        return base + "/img/" + image.name + "." + extension;
    }

    private JSONArray gifResults(List<Image> images) throws JSONException {
        JSONArray results = new JSONArray();
        for (Image image : images) {
            JSONObject gif = new JSONObject().put("url", url(image, "gif")).put("preview", url(image, "gif"));
            JSONObject mp4 = new JSONObject().put("url", url(image, "mp4")).put("preview", url(image, "gif"));
            JSONObject media = new JSONObject().put("gif", gif).put("tinygif", gif).put("mp4", mp4).put("loopedmp4", mp4);
            results.put(new JSONObject().put("id", "gif-" + image.name).put("url", url(image, "gif")).put("media", new JSONArray().put(media)));
        }
        return results;
    }

    private JSONArray stickerResults(List<Image> images) throws JSONException {
        JSONArray results = new JSONArray();
        for (Image image : images) {
            results.put(new JSONObject().put("_id", "sticker-" + image.name).put("url", url(image, "gif")).put("thumb_url", url(image, "gif")).put("keywords", new JSONArray(List.of(image.keywords))));
        }
        return results;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A 1x1 GIF of one colour. */
    static byte[] gif(int rgb) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
