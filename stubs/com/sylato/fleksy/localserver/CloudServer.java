package com.sylato.fleksy.localserver;

// Stands for the cloud servers the app talks to: the part of Amazon S3 it uses (list, get with
// ETag and Range, head, put, multi-delete; path-style), DynamoDB GetItem/UpdateItem, STS
// AssumeRoleWithWebIdentity and Cognito GetId/GetCredentialsForIdentity (plain stand-in
// credentials). It listens on the host and port of the string resource cloud_endpoint.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {

    private final HttpServer server;
    private final Map<String, TreeMap<String, byte[]>> buckets = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on the host and port of the given endpoint URL, e.g. "http://127.0.0.1:18099". */
    public static CloudServer start(String endpoint) throws IOException {
        URI uri = URI.create(endpoint);
        HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        final CloudServer cloud = new CloudServer(http);
        http.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } catch (Exception e) {
                cloud.send(exchange, 500, "application/xml", error("InternalError", String.valueOf(e)), null);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void putObject(String bucket, String key, byte[] data) {
        bucket(bucket).put(key, data);
    }

    public synchronized byte[] getObject(String bucket, String key) {
        return bucket(bucket).get(key);
    }

    public synchronized Set<String> keys(String bucket) {
        return new LinkedHashSet<>(bucket(bucket).keySet());
    }

    /** The stored DynamoDB item with the given hash key, or null. */
    public synchronized JSONObject getItem(String table, String hashKey) {
        return table(table).get(hashKey);
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TreeMap<String, byte[]> bucket(String name) {
        TreeMap<String, byte[]> bucket = buckets.get(name);
        if (bucket == null) {
            bucket = new TreeMap<>();
            buckets.put(name, bucket);
        }
        return bucket;
    }

    private Map<String, JSONObject> table(String name) {
        Map<String, JSONObject> table = tables.get(name);
        if (table == null) {
            table = new HashMap<>();
            tables.put(name, table);
        }
        return table;
    }

    private void handle(HttpExchange exchange) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String op = target.substring(target.indexOf('.') + 1);
            String json = target.startsWith("DynamoDB") ? dynamo(op, request) : cognito(op, request);
            send(exchange, 200, "application/x-amz-json-1.0", json, null);
            return;
        }
        String method = exchange.getRequestMethod();
        String form = new String(body, StandardCharsets.UTF_8);
        if ("POST".equals(method) && form.contains("Action=AssumeRoleWithWebIdentity")) {
            send(exchange, 200, "text/xml", assumeRole(query(form)), null);
            return;
        }
        s3(exchange, method, body);
    }

    // ---- S3 (path-style: /bucket/key) ----

    private void s3(HttpExchange exchange, String method, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = decode(slash < 0 ? path : path.substring(0, slash));
        String key = slash < 0 ? "" : decode(path.substring(slash + 1));
        Map<String, String> query = query(uri.getRawQuery());

        if ("POST".equals(method) && query.containsKey("delete")) {
            StringBuilder deleted = new StringBuilder();
            Matcher m = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                while (m.find()) {
                    bucket(bucket).remove(xmlUnescape(m.group(1)));
                    deleted.append("<Deleted><Key>").append(m.group(1)).append("</Key></Deleted>");
                }
            }
            send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<DeleteResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + deleted + "</DeleteResult>", null);
        } else if ("GET".equals(method) && key.isEmpty()) {
            send(exchange, 200, "application/xml", list(bucket, query.get("prefix")), null);
        } else if ("PUT".equals(method)) {
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            putObject(bucket, key, data);
            Map<String, String> headers = new HashMap<>();
            headers.put("ETag", "\"" + md5(data) + "\"");
            send(exchange, 200, null, null, headers);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            byte[] data = getObject(bucket, key);
            if (data == null) {
                send(exchange, 404, "application/xml", "HEAD".equals(method) ? null : error("NoSuchKey", "The specified key does not exist."), null);
                return;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("ETag", "\"" + md5(data) + "\"");
            headers.put("Last-Modified", httpDate(new Date()));
            headers.put("Accept-Ranges", "bytes");
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            int status = 200;
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-");
                from = Math.min(Integer.parseInt(parts[0]), data.length);
                int to = parts.length > 1 && !parts[1].isEmpty() ? Math.min(Integer.parseInt(parts[1]), data.length - 1) : data.length - 1;
                headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                byte[] slice = new byte[Math.max(0, to - from + 1)];
                System.arraycopy(data, from, slice, 0, slice.length);
                data = slice;
                status = 206;
            }
            headers.put("Content-Type", "application/octet-stream");
            if ("HEAD".equals(method)) {
                headers.put("Content-Length", String.valueOf(data.length));
                exchange.getResponseHeaders().putAll(toHeaders(headers));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.getResponseHeaders().putAll(toHeaders(headers));
                exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        } else {
            send(exchange, 405, "application/xml", error("MethodNotAllowed", method), null);
        }
    }

    private synchronized String list(String bucket, String prefix) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
                .append(xml(bucket)).append("</Name><Prefix>").append(prefix == null ? "" : xml(prefix))
                .append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, byte[]> e : bucket(bucket).entrySet()) {
            if (prefix == null || e.getKey().startsWith(prefix)) {
                sb.append("<Contents><Key>").append(xml(e.getKey())).append("</Key><LastModified>")
                        .append(isoDate(new Date())).append("</LastModified><ETag>&quot;").append(md5(e.getValue()))
                        .append("&quot;</ETag><Size>").append(e.getValue().length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        return sb.append("</ListBucketResult>").toString();
    }

    /** Decodes an aws-chunked body: "size;chunk-signature=...\r\n data \r\n" ... "0;...". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---- DynamoDB ----

    private synchronized String dynamo(String op, JSONObject request) throws Exception {
        Map<String, JSONObject> table = table(request.getString("TableName"));
        JSONObject key = request.getJSONObject("Key");
        String keyName = key.keys().next();
        String hash = key.getJSONObject(keyName).toString();
        if ("GetItem".equals(op)) {
            JSONObject item = table.get(hash);
            if (item == null) {
                return "{}";
            }
            JSONArray wanted = request.optJSONArray("AttributesToGet");
            JSONObject result = new JSONObject();
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String name = it.next();
                if (wanted == null || wanted.toString().contains("\"" + name + "\"")) {
                    result.put(name, item.get(name));
                }
            }
            return new JSONObject().put("Item", result).toString();
        } else if ("UpdateItem".equals(op)) {
            JSONObject item = table.get(hash);
            if (item == null) {
                item = new JSONObject().put(keyName, key.getJSONObject(keyName));
                table.put(hash, item);
            }
            JSONObject updates = request.optJSONObject("AttributeUpdates");
            if (updates != null) {
                for (Iterator<String> it = updates.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject update = updates.getJSONObject(name);
                    String action = update.optString("Action", "PUT");
                    JSONObject value = update.optJSONObject("Value");
                    if ("DELETE".equals(action)) {
                        item.remove(name);
                    } else if ("ADD".equals(action) && value != null && item.has(name)) {
                        JSONObject old = item.getJSONObject(name);
                        if (value.has("SS")) {
                            Set<String> union = new LinkedHashSet<>();
                            JSONArray a = old.getJSONArray("SS");
                            for (int i = 0; i < a.length(); i++) {
                                union.add(a.getString(i));
                            }
                            JSONArray b = value.getJSONArray("SS");
                            for (int i = 0; i < b.length(); i++) {
                                union.add(b.getString(i));
                            }
                            item.put(name, new JSONObject().put("SS", new JSONArray(union)));
                        } else if (value.has("N")) {
                            double sum = Double.parseDouble(old.getString("N")) + Double.parseDouble(value.getString("N"));
                            item.put(name, new JSONObject().put("N", sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum)));
                        }
                    } else if (value != null) {
                        item.put(name, value);
                    }
                }
            }
            return "{}";
        }
        throw new IllegalArgumentException("Unknown DynamoDB operation " + op);
    }

    // ---- Cognito and STS (stand-in credentials) ----

    private static String cognito(String op, JSONObject request) throws Exception {
        if ("GetId".equals(op)) {
            return new JSONObject().put("IdentityId", "local:identity").toString();
        }
        if ("GetCredentialsForIdentity".equals(op)) {
            JSONObject credentials = new JSONObject().put("AccessKeyId", "LOCALACCESSKEY").put("SecretKey", "localsecret")
                    .put("SessionToken", "localsession").put("Expiration", System.currentTimeMillis() / 1000 + 3600);
            return new JSONObject().put("IdentityId", request.optString("IdentityId")).put("Credentials", credentials).toString();
        }
        throw new IllegalArgumentException("Unknown Cognito operation " + op);
    }

    private static String assumeRole(Map<String, String> form) {
        // The subject is the web identity token itself (the sign-in stand-in hands out the account).
        String subject = form.get("WebIdentityToken");
        return "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult><SubjectFromWebIdentityToken>" + xml(subject)
                + "</SubjectFromWebIdentityToken><Credentials><SessionToken>localsession</SessionToken>"
                + "<SecretAccessKey>localsecret</SecretAccessKey><Expiration>"
                + isoDate(new Date(System.currentTimeMillis() + 3600000L)) + "</Expiration>"
                + "<AccessKeyId>LOCALACCESSKEY</AccessKeyId></Credentials></AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>local</RequestId></ResponseMetadata></AssumeRoleWithWebIdentityResponse>";
    }

    // ---- helpers ----

    private void send(HttpExchange exchange, int status, String type, String text, Map<String, String> headers) throws IOException {
        if (headers != null) {
            exchange.getResponseHeaders().putAll(toHeaders(headers));
        }
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.getResponseHeaders().set("x-amz-request-id", "local");
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    private static Map<String, java.util.List<String>> toHeaders(Map<String, String> headers) {
        Map<String, java.util.List<String>> result = new HashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            result.put(e.getKey(), java.util.Collections.singletonList(e.getValue()));
        }
        return result;
    }

    private static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + xml(message)
                + "</Message><RequestId>local</RequestId></Error>";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xmlUnescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String httpDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
