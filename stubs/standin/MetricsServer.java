// Stand-in for the metrics, analytics and upload servers that the SDK posts to.
/*
 * A small working server on 127.0.0.1 (JDK HttpServer, any free port). It registers devices,
 * opens sessions with the project's recording settings, resumes known sessions, stores uploaded
 * files and keeps every request it receives, in order, for tests to read. client() gives an
 * OkHttpClient that sends every request here whatever host the SDK names, so setting
 * MetricsApi.httpClient to it points the whole SDK at this server. Every reply is JSON of the
 * form {"data":{...}}; a body that is not a JSON object gets HTTP 400, an unknown path 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.OkHttpClient;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricsServer {

    /** One request as it arrived, with the reply it got. */
    public static final class Received {
        public final String path;
        /** The request body as text; "" for uploads. */
        public final String body;
        /** The Content-Type of the request, or of the stored part for uploads. */
        public final String contentType;
        /** Uploads only (else null): the part's file name as sent, and its bytes. */
        public final String fileName;
        public final byte[] file;
        public final int status;
        public final String reply;

        Received(String path, String body, String contentType, String fileName, byte[] file, int status, String reply) {
            this.path = path;
            this.body = body;
            this.contentType = contentType;
            this.fileName = fileName;
            this.file = file;
            this.status = status;
            this.reply = reply;
        }

        /** The body parsed as a JSON object. */
        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** The project's settings, sent with every session opened; tests may change them. */
    public volatile int bitrate, framerate, seconds, chunkTime;
    public volatile String errorLogLevel;
    public final List<String> startingEvents = new CopyOnWriteArrayList<>();

    /** Every request in arrival order; read it through received/await, which lock it. */
    public final List<Received> requests = new ArrayList<>();
    /** Registered device ids; a test may add one to act as a stored id. */
    public final Set<String> devices = ConcurrentHashMap.newKeySet();
    /** Open sessions: session id to device id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** The paths served; those not handled by name below only keep what they receive. */
    private static final Set<String> PATHS = Set.of("/device/register", "/device/session/start",
            "/device/log", "/device/session/resume", "/upload", "/device/log/batch",
            "/device/session/pendingFiles", "/device/session/logMetrics", "/device/consent/decline",
            "/device/session/uploadSuccess", "/device/session/uploadFailure");

    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:.*filename=\"([^\"]*)\")?");

    private final HttpServer server;
    private OkHttpClient client;

    /** Starts the server at once on a free port of 127.0.0.1. */
    public MetricsServer(int bitrate, int framerate, int seconds, int chunkTime, String errorLogLevel, String... startingEvents) throws IOException {
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.seconds = seconds;
        this.chunkTime = chunkTime;
        this.errorLogLevel = errorLogLevel;
        this.startingEvents.addAll(Arrays.asList(startingEvents));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and lets the client's threads end. */
    public synchronized void stop() {
        server.stop(0);
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /** A client whose requests all come here: only scheme, host and port are rewritten. */
    public synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(chain -> {
                HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port()).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }).build();
        }
        return client;
    }

    /** The requests received so far for the path (all of them for null), in order. */
    public List<Received> received(String path) {
        synchronized (requests) {
            List<Received> out = new ArrayList<>();
            for (Received r : requests) {
                if (path == null || r.path.equals(path)) out.add(r);
            }
            return out;
        }
    }

    /** Waits up to timeoutMs until count requests for the path have arrived; returns them (maybe fewer). */
    public List<Received> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (received(path).size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                requests.wait(left);
            }
            return received(path);
        }
    }

    /** The bytes of the last upload stored under the file name, or null. */
    public byte[] file(String fileName) {
        List<Received> uploads = received("/upload");
        Collections.reverse(uploads);
        for (Received r : uploads) {
            if (fileName.equals(r.fileName)) return r.file;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = path.equals("/upload") ? "" : new String(raw, StandardCharsets.UTF_8);
        String summary = shorten(body);
        String fileName = null;
        byte[] file = null;
        int status = 200;
        JSONObject data = new JSONObject();
        try {
            if (!PATHS.contains(path)) {
                status = 404;
                error(data, 404, "No such path: " + path);
            } else if (path.equals("/upload")) {
                MediaType mt = type == null ? null : MediaType.parse(type);
                String boundary = mt == null ? null : mt.parameter("boundary");
                if (boundary == null) throw new IllegalArgumentException("not a multipart form");
                try (MultipartReader reader = new MultipartReader(new Buffer().write(raw), boundary)) {
                    for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                        Matcher m = DISPOSITION.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                        byte[] bytes = part.body().readByteArray();
                        if (m.find() && m.group(1).equals("video")) {
                            fileName = m.group(2);
                            file = bytes;
                            type = part.headers().get("Content-Type");
                        }
                    }
                }
                if (file == null) throw new IllegalArgumentException("no part named video");
                data.put("success", true);
                summary = "stored " + fileName + " (" + file.length + " bytes, " + type + ")";
            } else {
                JSONObject in = new JSONObject(body);
                String device = in.optString("device");
                if (in.has("name")) summary = "name " + in.optString("name") + ", " + summary;
                if (path.equals("/device/register")) {
                    device = UUID.randomUUID().toString();
                    devices.add(device);
                    data.put("device", new JSONObject().put("id", device));
                    openSession(device, data);
                    summary = "new device " + device;
                } else if (path.equals("/device/session/start")) {
                    if (devices.contains(device)) openSession(device, data);
                    else error(data, 404, "Unknown device: " + device);
                } else if (path.equals("/device/session/resume")) {
                    String session = in.optString("session");
                    if (sessions.containsKey(session)) data.put("success", true);
                    else error(data, 404, "Unknown session: " + session);
                } else {
                    // A starting event from a known device opens a session, as a session start does.
                    data.put("success", true);
                    if (path.equals("/device/log") && startingEvents.contains(in.optString("name")) && devices.contains(device)) {
                        openSession(device, data);
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            data = new JSONObject();
            error(data, 400, "Bad request: " + e);
        }
        if (data.has("session")) summary += " -> session " + data.optJSONObject("session").optString("id");
        if (data.has("error")) summary += " -> error " + data.optJSONObject("error").optString("message");
        String reply = new JSONObject(Map.of("data", data)).toString();
        System.out.println("[MetricsServer] " + ex.getRequestMethod() + " " + path + " " + status + " " + summary);
        synchronized (requests) {
            requests.add(new Received(path, body, type, fileName, file, status, reply));
            requests.notifyAll();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Opens a session for the device and puts the session data into the reply's data. */
    private void openSession(String device, JSONObject data) throws Exception {
        String id = UUID.randomUUID().toString();
        sessions.put(id, device);
        data.put("session", new JSONObject().put("id", id));
        data.put("request", new JSONObject().put("bitrate", bitrate).put("framerate", framerate)
                .put("seconds", seconds).put("chunkTime", chunkTime));
        data.put("startingEvents", new JSONArray(startingEvents));
        data.put("errorLogLevel", errorLogLevel);
    }

    private static void error(JSONObject data, int code, String message) {
        try {
            data.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (Exception ignored) {
            // Only a null key or a non-finite number makes put fail.
        }
    }

    private static String shorten(String s) {
        s = s.replaceAll("\\s+", " ");
        return s.length() > 120 ? s.substring(0, 120) + "..." : s;
    }
}
