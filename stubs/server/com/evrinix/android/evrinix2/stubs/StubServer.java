package com.evrinix.android.evrinix2.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the company's API server and its S3-style media storage, which can't be had
 * here: one HTTP server on loopback that answers the calls the app makes (api/*.java,
 * LocationSettings, LabelsLoader, S3Transfer) from the data file beside it and from the request.
 *
 * <p>Dates in the data file may start with "today", "today-N" or "today+N" in place of the day,
 * so that the labels stay current. Uploads are kept as files under a folder, with their
 * x-amz-meta-* headers beside each in a .meta file.
 *
 * <p>Run by hand: {@code mvn -q test-compile exec:java -Dexec.args="[port] [data file] [folder]"}.
 */
public class StubServer {
    private static final Pattern TODAY = Pattern.compile("^today([+-]\\d+)?");
    private static final Pattern LOCATION_CAMERAS = Pattern.compile("^/api/v1/locations/(\\d+)/cameras\\.json$");

    private final HttpServer server;
    private final JsonObject data;
    private final File storage;
    /** access-token → the session's client, uid and user. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, JsonObject> userBySession = new HashMap<>();
    /** uploadId → the object's metadata headers and its parts. */
    private final Map<String, Upload> uploads = new HashMap<>();

    private static class Upload {
        Properties meta;
        Map<Integer, byte[]> parts = new TreeMap<>();
    }

    public StubServer(int port, File dataFile, File storage) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath())) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        resolveDates(data);
        this.storage = storage;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().startsWith("/api/")) {
                    api(exchange);
                } else {
                    media(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** A server on a free port with the data file beside this class and a temporary folder. */
    public static StubServer start() throws IOException {
        return new StubServer(0, new File("stubs/server/data.json"), Files.createTempDirectory("stub-media").toFile());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File folder = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("stub-media").toFile();
        StubServer server = new StubServer(port, dataFile, folder);
        System.out.println("Stub server on " + server.url() + " (media kept in " + folder + ")");
        System.out.println("Point the app at it: -Devrinix2.api=" + server.url() + " -Devrinix2.media=" + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data: changes show in the next answers. */
    public JsonObject data() {
        return data;
    }

    /** Where an uploaded object's body is kept. */
    public File object(String bucket, String key) {
        return new File(storage, bucket + "/" + key);
    }

    /** The x-amz-meta-* headers an object was uploaded with, without the prefix. */
    public Properties metadata(String bucket, String key) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(object(bucket, key).getPath() + ".meta")) {
            meta.load(in);
        }
        return meta;
    }

    // ------------------------------------------------------------------ API

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/v1/auth/sign_in.json") && exchange.getRequestMethod().equals("POST")) {
            signIn(exchange, params(new String(readBody(exchange), StandardCharsets.UTF_8)));
            return;
        }
        JsonObject user = session(exchange);
        if (user == null) {
            send(exchange, 401, "application/json", "{\"errors\":[\"You need to sign in before continuing.\"]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Headers out = exchange.getResponseHeaders();
        for (String name : new String[]{"access-token", "client", "uid"}) {
            out.set(name, exchange.getRequestHeaders().getFirst(name));
        }
        Object answer;
        Matcher locationCameras = LOCATION_CAMERAS.matcher(path);
        synchronized (data) {
            if (path.equals("/api/v1/users/current.json")) {
                answer = wrap(userJson(user));
            } else if (path.equals("/api/v1/users.json")) {
                answer = users(user);
            } else if (path.equals("/api/v1/locations.json")) {
                answer = locations(user);
            } else if (path.equals("/api/v1/cameras.json")) {
                answer = cameras(user, null);
            } else if (path.equals("/api/v1/cameras/current.json")) {
                JsonArray current = cameras(user, user.get("current_location_id"));
                answer = current.size() > 0 ? wrap(current.get(0).getAsJsonObject()) : null;
            } else if (locationCameras.matches()) {
                int locationId = Integer.parseInt(locationCameras.group(1));
                answer = visible(user, locationId) ? cameras(user, new JsonPrimitive(locationId)) : null;
            } else if (path.equals("/api/v1/labels.json")) {
                answer = since(user, "labels", "updated_at", query);
            } else if (path.equals("/api/v1/destroyed_labels")) {
                answer = since(user, "destroyed_labels", "destroyed_at", query);
            } else if (path.equals("/api/v1/android/versions/current.json")) {
                answer = data.get("android_version");
            } else {
                answer = null;
            }
        }
        if (answer == null) {
            send(exchange, 404, "application/json", "{\"errors\":[\"Not found\"]}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject user = null;
        synchronized (data) {
            for (JsonElement element : data.getAsJsonArray("users")) {
                JsonObject candidate = element.getAsJsonObject();
                if (candidate.get("email").getAsString().equalsIgnoreCase(String.valueOf(form.get("email")))
                        && candidate.get("password").getAsString().equals(form.get("password"))) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            send(exchange, 401, "application/json", "{\"errors\":[\"Invalid login credentials. Please try again.\"]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        String client = UUID.randomUUID().toString();
        String uid = user.get("email").getAsString();
        synchronized (sessions) {
            sessions.put(token, new String[]{client, uid});
            userBySession.put(token, user);
        }
        exchange.getResponseHeaders().set("access-token", token);
        exchange.getResponseHeaders().set("client", client);
        exchange.getResponseHeaders().set("uid", uid);
        send(exchange, 200, "application/json", new Gson().toJson(wrap(userJson(user))).getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a live session whose three headers all match; null otherwise. */
    private JsonObject session(HttpExchange exchange) {
        Headers in = exchange.getRequestHeaders();
        synchronized (sessions) {
            String[] session = sessions.get(String.valueOf(in.getFirst("access-token")));
            if (session == null || !session[0].equals(in.getFirst("client")) || !session[1].equals(in.getFirst("uid"))) {
                return null;
            }
            return userBySession.get(in.getFirst("access-token"));
        }
    }

    /** Ends every session, as a server that revoked its tokens would. */
    public void signOutAll() {
        synchronized (sessions) {
            sessions.clear();
            userBySession.clear();
        }
    }

    private static JsonObject wrap(JsonObject object) {
        JsonObject wrapped = new JsonObject();
        wrapped.add("data", object);
        return wrapped;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        json.add("id", user.get("id"));
        json.add("uid", user.get("email"));
        json.add("name", user.get("name"));
        json.add("current_location_id", user.get("current_location_id"));
        return json;
    }

    private boolean visible(JsonObject user, int locationId) {
        for (JsonElement location : data.getAsJsonArray("locations")) {
            if (location.getAsJsonObject().get("id").getAsInt() == locationId) {
                return location.getAsJsonObject().getAsJsonArray("users").contains(user.get("id"));
            }
        }
        return false;
    }

    private JsonArray users(JsonObject user) {
        JsonArray users = new JsonArray();
        for (JsonElement other : data.getAsJsonArray("users")) {
            for (JsonElement location : data.getAsJsonArray("locations")) {
                JsonArray members = location.getAsJsonObject().getAsJsonArray("users");
                if (members.contains(user.get("id")) && members.contains(other.getAsJsonObject().get("id"))) {
                    users.add(userJson(other.getAsJsonObject()));
                    break;
                }
            }
        }
        return users;
    }

    private JsonArray locations(JsonObject user) {
        JsonArray locations = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            if (visible(user, location.get("id").getAsInt())) {
                JsonObject json = location.deepCopy();
                json.remove("users");
                json.add("cameras", cameras(user, location.get("id")));
                locations.add(json);
            }
        }
        return locations;
    }

    /** The cameras of the locations the user sees, or of one of them. */
    private JsonArray cameras(JsonObject user, JsonElement locationId) {
        JsonArray cameras = new JsonArray();
        for (JsonElement camera : data.getAsJsonArray("cameras")) {
            int cameraLocation = camera.getAsJsonObject().get("location_id").getAsInt();
            if (visible(user, cameraLocation) && (locationId == null
                    || (!locationId.isJsonNull() && locationId.getAsInt() == cameraLocation))) {
                cameras.add(camera.deepCopy());
            }
        }
        return cameras;
    }

    /**
     * The rows of the user's locations (all, or those in location_ids) whose time field comes
     * after last_updated; "0" or none gives all. The app sends times with a trailing Z, in the
     * same form as the data, so they compare as text.
     */
    private JsonArray since(JsonObject user, String table, String timeField, Map<String, String> query) {
        String lastUpdated = query.getOrDefault("last_updated", "0").replaceAll("Z$", "");
        List<String> locationIds = new ArrayList<>();
        if (query.get("location_ids") != null && !query.get("location_ids").isEmpty()) {
            for (String id : query.get("location_ids").split(",")) {
                locationIds.add(id.trim());
            }
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(table)) {
            JsonObject row = element.getAsJsonObject();
            int locationId = row.get("location_id").getAsInt();
            if (visible(user, locationId)
                    && (locationIds.isEmpty() || locationIds.contains(String.valueOf(locationId)))
                    && (lastUpdated.equals("0") || row.get(timeField).getAsString().compareTo(lastUpdated) > 0)) {
                rows.add(row.deepCopy());
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ media storage

    private void media(HttpExchange exchange) throws IOException {
        // No request signature is checked here, unlike S3, which refuses unsigned or wrongly
        // signed requests to private buckets with 403.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        // Any first path segment becomes a folder on first write, whereas S3 answers NoSuchBucket
        // for a bucket that does not exist.
        File file = new File(storage, path);
        // S3 accepts part numbers only from 1 to 10000; this stub keeps any integer, and a
        // non-numeric one throws and is answered with a 500.
        if (method.equals("PUT") && query.containsKey("partNumber")) {
            byte[] body = readBody(exchange);
            Upload upload;
            synchronized (uploads) {
                upload = uploads.get(query.get("uploadId"));
            }
            if (upload == null) {
                s3Error(exchange, 404, "NoSuchUpload");
                return;
            }
            synchronized (upload) {
                upload.parts.put(Integer.parseInt(query.get("partNumber")), body);
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            send(exchange, 200, null, new byte[0]);
        } else if (method.equals("PUT")) {
            byte[] body = readBody(exchange);
            store(file, body, meta(exchange.getRequestHeaders()));
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            send(exchange, 200, null, new byte[0]);
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            Upload upload = new Upload();
            upload.meta = meta(exchange.getRequestHeaders());
            synchronized (uploads) {
                uploads.put(uploadId, upload);
            }
            String[] bucketAndKey = path.substring(1).split("/", 2);
            send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                    + "<Bucket>" + bucketAndKey[0] + "</Bucket><Key>" + xml(bucketAndKey[1]) + "</Key>"
                    + "<UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && query.containsKey("uploadId")) {
            readBody(exchange);
            Upload upload;
            synchronized (uploads) {
                upload = uploads.remove(query.get("uploadId"));
            }
            if (upload == null) {
                s3Error(exchange, 404, "NoSuchUpload");
                return;
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] part : upload.parts.values()) {
                joined.write(part);
            }
            store(file, joined.toByteArray(), upload.meta);
            String[] bucketAndKey = path.substring(1).split("/", 2);
            // S3's multipart ETag is the MD5 of the parts' concatenated binary digests plus
            // "-count"; here it is the MD5 of the whole joined body plus "-count", so it will not
            // match one computed the S3 way.
            send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                    + "<Location>" + url() + xml(path) + "</Location><Bucket>" + bucketAndKey[0] + "</Bucket>"
                    + "<Key>" + xml(bucketAndKey[1]) + "</Key><ETag>\"" + md5(joined.toByteArray()) + "-"
                    + upload.parts.size() + "\"</ETag></CompleteMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && file.isFile()) {
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(file.getPath() + ".meta")) {
                meta.load(in);
            }
            for (String name : meta.stringPropertyNames()) {
                exchange.getResponseHeaders().set("x-amz-meta-" + name, meta.getProperty(name));
            }
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            s3Error(exchange, 404, "NoSuchKey");
        }
    }

    private static Properties meta(Headers headers) {
        Properties meta = new Properties();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey().toLowerCase().startsWith("x-amz-meta-")) {
                meta.setProperty(header.getKey().toLowerCase().substring("x-amz-meta-".length()), header.getValue().get(0));
            }
        }
        return meta;
    }

    private static void store(File file, byte[] body, Properties meta) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        try (OutputStream out = new FileOutputStream(file.getPath() + ".meta")) {
            meta.store(out, null);
        }
    }

    private static void s3Error(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Replaces a leading "today", "today-N" or "today+N" in every string with that day's date. */
    private static void resolveDates(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    Matcher m = TODAY.matcher(value.getAsString());
                    if (m.find()) {
                        LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                        entry.setValue(new JsonPrimitive(m.replaceFirst(day.toString())));
                    }
                } else {
                    resolveDates(value);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                resolveDates(item);
            }
        }
    }
}
