// Stand-in for the RedBean server, and for Baidu's coordinate service reached through an HTTP
// proxy setting: small and working, on 127.0.0.1, holding what it is sent in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one loopback HTTP port. Coordinate conversion and image downloads need no token; every
 * other path needs the token header. Those paths are answered as a contact or bizcard delta sync,
 * a user sync, or otherwise a multipart upload whose files are kept by MD5. The put, putUser and
 * putImage calls fill the same synchronized maps the handlers use. Each record change is stamped
 * by a strictly rising clock, so a delta returns what changed after the client's lastUpdateTime.
 */
public class RedBeanServer {

    /** The records of one kind, keyed by their id field, with when each changed or went. */
    public static class Records {
        final String idField;
        public final Map<String, JSONObject> items = new LinkedHashMap<>();
        final Map<String, Long> changed = new HashMap<>();
        final Map<String, Long> deleted = new HashMap<>();

        Records(String idField) {
            this.idField = idField;
        }
    }

    private final HttpServer server;
    private final String token;
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong ids = new AtomicLong();
    public final Records contacts = new Records("contactId");
    public final Records bizcards = new Records("id");
    private JSONObject user;
    private long userTime = -1;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();

    public RedBeanServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A time later than every one given before. */
    private long tick() {
        return clock.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    public synchronized JSONObject user() {
        return user;
    }

    /** Keeps a user as if another device had synced it. */
    public synchronized void putUser(JSONObject user) {
        this.user = user;
        userTime = tick();
    }

    /** Keeps a record as if another device had synced it, and answers its id. */
    public synchronized String put(Records records, JSONObject record) throws JSONException {
        String id = record.isNull(records.idField) ? "s" + ids.incrementAndGet() : record.getString(records.idField);
        record.put(records.idField, id);
        record.remove("dbId");
        record.remove("dbStatus");
        records.items.put(id, record);
        records.changed.put(id, tick());
        return id;
    }

    /** Keeps a file as if it had been uploaded, and answers its url; its id is its MD5. */
    public synchronized String putImage(byte[] bytes, String mimeType) {
        String md5 = md5(bytes);
        images.put(md5, bytes);
        imageTypes.put(md5, mimeType);
        return "/images/bin/" + md5 + "?md5=" + md5;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ag/coord/convert")) {
                answer(exchange, 200, convert(query(exchange)));
            } else if (path.startsWith("/images/bin/")) {
                image(exchange, path.substring("/images/bin/".length()));
            } else if (!token.equals(exchange.getRequestHeaders().getFirst("token"))) {
                answer(exchange, 401, error(401, "Wrong token"));
            } else if (path.equals("/contacts/synchronization/delta")) {
                answer(exchange, 200, delta(contacts, new JSONObject(read(exchange.getRequestBody()))));
            } else if (path.equals("/bizcards/synchronization/delta")) {
                answer(exchange, 200, delta(bizcards, new JSONObject(read(exchange.getRequestBody()))));
            } else if (path.equals("/users/synchronization/delta")) {
                answer(exchange, 200, user(jsonData(parts(exchange))));
            } else {
                answer(exchange, 200, upload(parts(exchange)));
            }
        } catch (JSONException | FileUploadException e) {
            answer(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private synchronized JSONObject delta(Records records, JSONObject delta) throws JSONException {
        long since = delta.optLong("lastUpdateTime", -1);
        for (String list : new String[] {"toAdd", "toMod"}) {
            JSONArray changes = delta.optJSONArray(list);
            for (int i = 0; changes != null && i < changes.length(); i++) {
                put(records, changes.getJSONObject(i));
            }
        }
        JSONArray toDel = delta.optJSONArray("toDel");
        for (int i = 0; toDel != null && i < toDel.length(); i++) {
            records.items.remove(toDel.getString(i));
            records.deleted.put(toDel.getString(i), tick());
        }
        JSONArray toAdd = new JSONArray();
        for (Map.Entry<String, JSONObject> e : records.items.entrySet()) {
            if (records.changed.get(e.getKey()) > since) {
                toAdd.put(e.getValue());
            }
        }
        JSONArray deleted = new JSONArray();
        for (Map.Entry<String, Long> e : records.deleted.entrySet()) {
            if (e.getValue() > since) {
                deleted.put(e.getKey());
            }
        }
        return new JSONObject().put("toAdd", toAdd).put("toMod", new JSONArray()).put("toDel", deleted)
                .put("lastUpdateTime", tick());
    }

    /** The client's user wins when the client has seen the server's last change. */
    private synchronized JSONObject user(JSONObject data) throws JSONException {
        if (!data.isNull("user") && (user == null || data.getLong("lastUpdateTime") >= userTime)) {
            putUser(data.getJSONObject("user"));
        }
        return new JSONObject().put("user", user).put("lastUpdateTime", userTime);
    }

    /** Takes the jsonData part out of parts and answers it, {} when there is none. */
    private static JSONObject jsonData(List<FileItem> parts) throws JSONException {
        for (FileItem part : parts) {
            if (part.getFieldName().equals("jsonData")) {
                parts.remove(part);
                return new JSONObject(new String(part.get(), StandardCharsets.UTF_8));
            }
        }
        return new JSONObject();
    }

    private JSONObject upload(List<FileItem> parts) throws JSONException {
        JSONObject result = jsonData(parts);
        JSONArray files = new JSONArray();
        for (FileItem part : parts) {
            String url = putImage(part.get(), part.getContentType());
            files.put(new JSONObject().put("name", part.getFieldName()).put("size", part.getSize()).put("url", url));
        }
        return result.put("files", files);
    }

    private void image(HttpExchange exchange, String id) throws IOException {
        byte[] bytes;
        String type;
        synchronized (this) {
            bytes = images.get(id);
            type = imageTypes.get(id);
        }
        if (bytes == null) {
            answer(exchange, 404, error(404, "No image " + id));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static List<FileItem> parts(final HttpExchange exchange) throws FileUploadException {
        Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            @Deprecated
            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        List<FileItem> parts = new ArrayList<>();
        for (List<FileItem> named : items.values()) {
            parts.addAll(named);
        }
        return parts;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Baidu's convert from=0 to=4: a WGS-84 point to BD-09, by way of GCJ-02, each coordinate
     * answered as the Base64 of its decimal text.
     */
    static JSONObject convert(Map<String, String> params) throws JSONException {
        // Only x and y are read. The from and to parameters that Baidu's service takes are ignored
        // here, so every call is converted as from=0 to=4, whatever the query asks for.
        double lon = Double.parseDouble(params.get("x"));
        double lat = Double.parseDouble(params.get("y"));
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double gcjLat = lat + (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        double gcjLon = lon + (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gcjLon * gcjLon + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * xPi);
        double theta = Math.atan2(gcjLat, gcjLon) + 0.000003 * Math.cos(gcjLon * xPi);
        return new JSONObject().put("error", 0)
                .put("x", base64(z * Math.cos(theta) + 0.0065))
                .put("y", base64(z * Math.sin(theta) + 0.006));
    }

    private static String base64(double value) {
        return Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JSONObject error(int code, String reason) {
        return new JSONObject(Map.of("code", code, "reason", reason));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
