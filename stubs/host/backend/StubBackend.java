package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push and analytics servers that can't be had: a small working back end in this
 * JVM, for tests and the start example. Push side: the SDK's TCP frames (24-byte header of six
 * big-endian ints: version 1, body length, msgId, seq, checksum 0, flag 0; then a UTF-8 JSON body)
 * on an ephemeral port of 127.0.0.1, one device per connection, state kept per device (uniqueId)
 * across connections. HTTP side on 127.0.0.1:80: GET /serverlist, POST /device, GET / (settings of
 * the app in query param "7"), POST /event; anything else 404.
 * Push answer codes: 0 ok, 10001 not initialized (or init without uniqueId), 10002 app not
 * registered on that device, 10003 some tags failed, 10004 bad request (no appId, unknown action/cmd).
 */
public final class StubBackend {
    private static StubBackend running;

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Device> devices = new LinkedHashMap<>(); // guarded by this
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<String> feedbacks = new CopyOnWriteArrayList<>();
    private final List<String> deviceUploads = new CopyOnWriteArrayList<>();
    private final List<String> eventUploads = new CopyOnWriteArrayList<>();
    private volatile int interval = 60;
    private volatile boolean eventsDown;
    private final AtomicInteger garbled = new AtomicInteger();
    private volatile boolean stopped;
    private ServerSocket pushServer;
    private HttpServer http;

    private static final class Device {
        final String uniqueId;
        final Map<String, App> apps = new LinkedHashMap<>();
        int heartbeats;
        Conn conn; // null while not connected

        Device(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    private static final class App {
        final Set<String> tags = new LinkedHashSet<>();
        String appPackage;
        String registerId; // null until registered
        Boolean loggedIn;
        String alias;
    }

    private static final class Conn {
        final Socket socket;
        Device device; // guarded by the backend; null before init

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized boolean send(int msgId, int seq, String body) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(24 + data.length);
            frame.putInt(1).putInt(data.length).putInt(msgId).putInt(seq).putInt(0).putInt(0).put(data);
            try {
                socket.getOutputStream().write(frame.array());
                socket.getOutputStream().flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private StubBackend() {
    }

    /** Binds the push port and HTTP on 127.0.0.1:80 (stopping one this class started before). */
    public static synchronized StubBackend start() throws IOException {
        if (running != null) {
            running.stop();
        }
        StubBackend b = new StubBackend();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        b.pushServer = new ServerSocket(0, 50, local);
        try {
            b.http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        } catch (IOException e) {
            b.pushServer.close();
            throw e;
        }
        b.http.createContext("/", b::serveHttp);
        b.http.setExecutor(b.pool);
        b.http.start();
        b.pool.execute(b::acceptLoop);
        running = b;
        log("started, push port " + b.pushPort());
        return b;
    }

    /** Closes both servers and every push connection; state views still answer. */
    public void stop() {
        synchronized (StubBackend.class) {
            if (running == this) {
                running = null;
            }
        }
        if (!stopped) {
            stopped = true;
            http.stop(0);
            closeQuietly(pushServer);
            conns.forEach(c -> closeQuietly(c.socket));
            pool.shutdownNow();
            log("stopped");
        }
    }

    /** The TCP port of the push server. */
    public int pushPort() {
        return pushServer.getLocalPort();
    }

    /** Heartbeat interval in seconds given to devices from now on (default 60; min = I/2, max = 5*I). */
    public void setHeartbeatInterval(int seconds) {
        if (seconds <= 0) {
            throw new IllegalArgumentException("interval must be positive: " + seconds);
        }
        interval = seconds;
    }

    /** The next count answers to tags (1004) or alias (1005) requests go out cut in half, undecodable. */
    public void garbleAnswers(int count) {
        garbled.set(count);
    }

    /**
     * Sends a push (1006) to every connected device that registered appId and did not log out, and
     * holds tag / has alias when those are non-empty; returns how many devices it reached.
     */
    public int push(String appId, String tag, String alias, String title, String text, String appMsg) {
        Map<Conn, String> frames = new LinkedHashMap<>();
        synchronized (this) {
            for (Device d : devices.values()) {
                App a = d.apps.get(appId);
                if (d.conn != null && a != null && a.registerId != null && !Boolean.FALSE.equals(a.loggedIn)
                        && (empty(tag) || a.tags.contains(tag)) && (empty(alias) || alias.equals(a.alias))) {
                    frames.put(d.conn, json(new JSONObject(), "appId", appId, "msgId", UUID.randomUUID().toString(),
                            "token", UUID.randomUUID().toString(), "title", title, "text", text, "appMsg", appMsg,
                            "packageName", a.appPackage).toString());
                }
            }
        }
        int reached = 0;
        for (Map.Entry<Conn, String> e : frames.entrySet()) {
            int seq = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
            reached += e.getKey().send(1006, seq, e.getValue()) ? 1 : 0;
        }
        log("push app=" + appId + " tag=" + tag + " alias=" + alias + " reached " + reached);
        return reached;
    }

    /** The register id given to that device's app, or null. */
    public synchronized String registerId(String uniqueId, String appId) {
        App a = app(uniqueId, appId);
        return a == null ? null : a.registerId;
    }

    /** A copy of the tags that device's app holds (empty if unknown). */
    public synchronized Set<String> tags(String uniqueId, String appId) {
        App a = app(uniqueId, appId);
        return Collections.unmodifiableSet(a == null ? new LinkedHashSet<>() : new LinkedHashSet<>(a.tags));
    }

    /** The alias that device's app holds, or null. */
    public synchronized String alias(String uniqueId, String appId) {
        App a = app(uniqueId, appId);
        return a == null ? null : a.alias;
    }

    /** Whether that device's app has push on (true after register or login, false after logout); null if unknown. */
    public synchronized Boolean loggedIn(String uniqueId, String appId) {
        App a = app(uniqueId, appId);
        return a == null ? null : a.loggedIn;
    }

    /** How many heartbeats that device has sent, over all its connections (0 if unknown). */
    public synchronized int heartbeats(String uniqueId) {
        Device d = devices.get(uniqueId);
        return d == null ? 0 : d.heartbeats;
    }

    /** The uniqueIds of the devices connected now. */
    public synchronized Set<String> connectedDevices() {
        Set<String> ids = new LinkedHashSet<>();
        devices.values().stream().filter(d -> d.conn != null).forEach(d -> ids.add(d.uniqueId));
        return Collections.unmodifiableSet(ids);
    }

    /** Fresh copies of the feedbacks (1006) received, each its JSON body plus "uniqueId" of the sender. */
    public List<JSONObject> feedbacks() {
        List<JSONObject> list = new ArrayList<>();
        feedbacks.forEach(f -> list.add(parse(f)));
        return list;
    }

    /** The bodies accepted at POST /device, in order. */
    public List<String> deviceUploads() {
        return Collections.unmodifiableList(new ArrayList<>(deviceUploads));
    }

    /** The bodies accepted at POST /event, in order. */
    public List<String> eventUploads() {
        return Collections.unmodifiableList(new ArrayList<>(eventUploads));
    }

    /** The settings JSON object served to appId, e.g. {"analyse":{"max_count":"20"}}; null clears it. */
    public void setSettings(String appId, String json) {
        if (json != null && parse(json) == null) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        if (json == null) {
            settings.remove(appId);
        } else {
            settings.put(appId, json);
        }
    }

    /** While down, POST /event answers 503 and records nothing. */
    public void setEventsDown(boolean down) {
        eventsDown = down;
    }

    // ---- push side ----

    private void acceptLoop() {
        while (!stopped) {
            try {
                Conn c = new Conn(pushServer.accept());
                c.socket.setTcpNoDelay(true);
                conns.add(c);
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    /** Reads whole frames however the bytes were split or joined, until the peer goes away. */
    private void serve(Conn c) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()))) {
            while (true) {
                int[] head = new int[6];
                try {
                    head[0] = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                for (int i = 1; i < 6; i++) {
                    head[i] = in.readInt();
                }
                if (head[1] < 0 || head[1] > (1 << 20)) {
                    log("push bad body length " + head[1] + ", closing");
                    break;
                }
                byte[] body = new byte[head[1]];
                in.readFully(body);
                handle(c, head[2], head[3], new String(body, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            closeQuietly(c.socket);
            conns.remove(c);
            synchronized (this) {
                if (c.device != null && c.device.conn == c) {
                    c.device.conn = null;
                }
                log("push disconnected " + (c.device == null ? "?" : c.device.uniqueId));
            }
        }
    }

    private void handle(Conn c, int msgId, int seq, String body) {
        JSONObject req = body.isEmpty() ? new JSONObject() : parse(body);
        if (req == null) {
            log("push " + msgId + " unparsable body ignored");
            return;
        }
        JSONObject answer = null;
        synchronized (this) {
            Device d = c.device;
            String who = d == null ? "?" : d.uniqueId;
            String appId = str(req, "appId");
            String appPackage = str(req, "appPackage");
            App a = d == null || appId == null ? null : d.apps.get(appId);
            boolean registered = a != null && a.registerId != null;
            int refused = d == null ? 10001 : 10002;
            if (msgId == 1001) {
                answer = init(c, str(req, "uniqueId"));
            } else if (msgId == 1002) {
                if (d != null) {
                    d.heartbeats++;
                }
                log("push " + who + " heartbeat");
                answer = intervals(null);
            } else if (msgId == 1003) {
                String action = str(req, "action");
                int code = d == null ? 10001 : empty(appId) ? 10004 : 0;
                if (code == 0 && "register".equals(action)) {
                    a = a != null ? a : new App();
                    d.apps.put(appId, a);
                    if (a.registerId == null) {
                        a.registerId = UUID.randomUUID().toString().replace("-", "");
                        a.loggedIn = Boolean.TRUE;
                    }
                    a.appPackage = empty(appPackage) ? a.appPackage : appPackage;
                } else if (code == 0 && ("login".equals(action) || "logout".equals(action))) {
                    code = registered ? 0 : 10002;
                    if (registered) {
                        a.loggedIn = "login".equals(action);
                    }
                } else if (code == 0) {
                    code = 10004;
                }
                log("push " + who + " " + action + " app=" + appId + " code " + code);
                answer = json(new JSONObject(), "code", code, "action", action, "appId", appId,
                        "appPackage", appPackage,
                        "registerId", code == 0 && "register".equals(action) ? a.registerId : null);
            } else if (msgId == 1004) {
                String cmd = str(req, "cmd");
                boolean set = "set".equals(cmd);
                boolean known = set || "del".equals(cmd);
                JSONArray tags = req.optJSONArray("tags");
                List<String> ok = new ArrayList<>();
                List<String> failed = new ArrayList<>();
                for (int i = 0; tags != null && i < tags.length(); i++) {
                    String tag = tags.isNull(i) ? null : tags.optString(i);
                    boolean done = registered && known && !empty(tag)
                            && (set ? a.tags.add(tag) || a.tags.contains(tag) : a.tags.remove(tag));
                    (done ? ok : failed).add(String.valueOf(tag));
                }
                int code = !registered ? refused : !known ? 10004 : failed.isEmpty() ? 0 : 10003;
                log("push " + who + " tags " + cmd + " app=" + appId + " ok=" + ok + " failed=" + failed);
                answer = json(new JSONObject(), "code", code, "cmd", cmd, "appId", appId, "appPackage", appPackage,
                        "succeedTags", new JSONArray(ok), "failTags", new JSONArray(failed));
            } else if (msgId == 1005) {
                if (registered) {
                    a.alias = empty(str(req, "alias")) ? null : str(req, "alias");
                }
                log("push " + who + " alias app=" + appId + " -> " + (registered ? a.alias : "refused"));
                answer = json(new JSONObject(), "code", registered ? 0 : refused,
                        "alias", registered && a.alias != null ? a.alias : "", "appId", appId,
                        "appPackage", appPackage);
            } else if (msgId == 1006) {
                feedbacks.add(json(req, "uniqueId", d == null ? null : d.uniqueId).toString());
                log("push " + who + " feedback msgId=" + str(req, "msgId") + " code=" + req.optInt("code"));
            } else {
                log("push " + who + " unknown msgId " + msgId + " ignored");
            }
        }
        if (answer != null) {
            String text = answer.toString();
            if ((msgId == 1004 || msgId == 1005) && garbled.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                text = text.substring(0, text.length() / 2);
            }
            c.send(msgId, seq, text);
        }
    }

    /** Makes the connection that device, superseding any older connection of it. */
    private JSONObject init(Conn c, String uniqueId) {
        if (empty(uniqueId)) {
            log("push init without uniqueId refused");
            return json(new JSONObject(), "code", 10001);
        }
        if (c.device != null && c.device.conn == c) {
            c.device.conn = null;
        }
        Device d = devices.computeIfAbsent(uniqueId, Device::new);
        if (d.conn != null && d.conn != c) {
            closeQuietly(d.conn.socket);
        }
        d.conn = c;
        c.device = d;
        log("push init " + uniqueId);
        return intervals(0);
    }

    private JSONObject intervals(Integer code) {
        int i = interval;
        return json(new JSONObject(), "code", code, "interval", i, "minInterval", Math.max(1, i / 2),
                "maxInterval", i * 5);
    }

    // ---- HTTP side ----

    private void serveHttp(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            JSONObject posted = parse(body);
            int status = 200;
            String answer = "{\"code\":0}";
            if (route.equals("GET /serverlist")) {
                answer = new JSONArray().put(json(new JSONObject(), "host", "127.0.0.1", "port", pushPort()))
                        .toString();
            } else if (route.equals("POST /device")) {
                status = posted == null ? 400 : 200;
            } else if (route.equals("GET /")) {
                String appId = query(ex.getRequestURI().getRawQuery()).get("7");
                answer = appId == null ? "{}" : settings.getOrDefault(appId, "{}");
            } else if (route.equals("POST /event")) {
                status = eventsDown ? 503 : posted == null || posted.optJSONArray("events") == null ? 400 : 200;
            } else {
                status = 404;
            }
            if (status == 200 && route.startsWith("POST")) {
                (route.endsWith("/event") ? eventUploads : deviceUploads).add(body);
            } else if (status != 200) {
                answer = "{\"code\":" + status + "}";
            }
            log(route + " -> " + status + (body.isEmpty() ? "" : " (" + body.length() + " chars in)"));
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** The pairs of a raw query like "4=a&7=b&", values URL-decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                    // keep it raw
                }
                pairs.put(pair.substring(0, eq), value);
            }
        }
        return pairs;
    }

    // ---- helpers ----

    private App app(String uniqueId, String appId) {
        Device d = devices.get(uniqueId);
        return d == null ? null : d.apps.get(appId);
    }

    /** Puts key/value pairs into o, leaving out null values. */
    private static JSONObject json(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON object in text, or null when it is not one. */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A string member, null when absent or JSON null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void log(String line) {
        System.out.println("backend: " + line);
    }
}
