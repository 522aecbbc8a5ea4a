// Stand-in for the app's own servers (the app API GW_PRO_SER, widget weather, area code, location upload, the push receiver server, the push error-log server, the UMPC server, the English alert hosts): one loopback HTTP server.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1. Areas and their weather come from stand-in-data.json (on the class
 * path next to this class); users, tokens, favourites and positions live in memory.
 */
public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String LOCATION_PATH = "/mobile/api/user/location";
    private static final int UNKNOWN_DIFF = -999; // compToYesterdayTmp below -100 means unknown

    /** A registered user: one per device id. */
    private static final class User {
        final String id, deviceId;
        final List<String> favourites = new ArrayList<>();
        String token, areaCd = "";

        User(String id, String deviceId) { this.id = id; this.deviceId = deviceId; }
    }

    /** An API-level failure: HTTP 200 with head.result_code set to code. */
    private static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) { super(message); this.code = code; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    // Read-only after construction
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final List<String> defaultFavourites = new ArrayList<>();
    private final JsonArray pm25Grades;
    // Guarded by this
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> areaByDevice = new HashMap<>();
    private int userCount;
    private final Map<String, Device> devices = new HashMap<>();
    private int messageCount;
    private final List<JsonObject> logs = new ArrayList<>();
    // appId -> cuid -> campaign id -> time of its purchase (UMPC); appId -> cuid -> its sessions' times
    private final Map<String, Map<String, Map<String, String>>> purchases = new HashMap<>();
    private final Map<String, Map<String, List<String>>> sessions = new HashMap<>();
    private volatile String brokerUrl = "tcp://127.0.0.1:1883";

    /** A device registered with the push receiver server. */
    private static final class Device {
        final String id;
        final Set<String> groups = new TreeSet<>();
        String upnsPsid, gcmToken, cuid = "", cname = "";
        int badge;

        Device(String id) { this.id = id; }
    }

    private StandInServer(int port) throws IOException {
        JsonObject data;
        try (InputStream in = StandInServer.class.getResourceAsStream("stand-in-data.json")) {
            if (in == null) throw new IOException("stand-in-data.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("areas"))
            areas.put(str(e.getAsJsonObject(), "loc_cd"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("defaultFavourites")) defaultFavourites.add(e.getAsString());
        pm25Grades = data.getAsJsonArray("pm25Grades");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        http.createContext("/english-alerts/", new EnglishAlertService());
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The UPNS broker that registered devices are sent to. */
    public void setBrokerUrl(String brokerUrl) { this.brokerUrl = brokerUrl; }

    /** loc_cd of the last area recorded for the device (app API or location upload); null if none. */
    public synchronized String currentAreaOfDevice(String deviceId) { return areaByDevice.get(deviceId); }

    /** The error logs the log server kept from the device (their JSON text), oldest first. */
    public synchronized List<String> logsOfDevice(String deviceId) {
        List<String> kept = new ArrayList<>();
        for (JsonObject log : logs) if (deviceId.equals(str(log, "deviceid"))) kept.add(log.toString());
        return kept;
    }

    // ---- routing

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/mobile/api/") && "POST".equals(method)) {
                api(ex, path);
            } else if (path.startsWith("/push/") && "POST".equals(method)) {
                send(ex, 200, push(path.substring("/push/".length()),
                        parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
            } else if (path.startsWith("/push-log/") && "POST".equals(method)) {
                log(ex, path.substring("/push-log/".length()));
            } else if (path.startsWith("/umpc/") && "POST".equals(method)) {
                umpc(ex, path.substring("/umpc/".length()),
                        parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ("/widget/weather".equals(path) && "GET".equals(method)) {
                send(ex, 200, widgetWeather(query(ex)));
            } else if ("/req/address".equals(path) && "GET".equals(method)) {
                send(ex, 200, address(query(ex)));
            } else {
                send(ex, 404, result("9999", "no such service: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 500, result("9999", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The app API, and the plain location upload on the same path without a "head". */
    private void api(HttpExchange ex, String path) throws IOException {
        JsonObject req = parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (req != null && !req.has("head") && LOCATION_PATH.equals(path)) {
            try {
                send(ex, 200, locationUpload(req));
            } catch (ApiError e) {
                send(ex, 400, result("9999", e.getMessage()));
            }
            return;
        }
        ex.getResponseHeaders().set("user_com_code", path.substring(1));
        String code = "200", message = "OK", screenId = "";
        JsonObject body;
        try {
            if (req == null || !isObject(req.get("head")) || (req.has("body") && !isObject(req.get("body"))))
                throw new ApiError("400", "malformed request");
            screenId = str(req.getAsJsonObject("head"), "screen_id");
            JsonObject in = req.has("body") ? req.getAsJsonObject("body") : new JsonObject();
            String token = ex.getRequestHeaders().getFirst("x-auth-token");
            switch (path) {
                case "/mobile/api/user/join": body = join(in); break;
                case LOCATION_PATH: body = userLocation(token, in); break;
                case "/mobile/api/favorite/list": body = favourites(in); break;
                default: throw new ApiError("404", "unknown api: " + path);
            }
        } catch (ApiError e) {
            code = e.code;
            message = e.getMessage();
            body = new JsonObject();
        }
        JsonObject head = obj("result_code", code, "result_msg", message, "screen_id", screenId);
        send(ex, 200, obj("head", head, "body", body));
    }

    // ---- push receiver server: one path a task of the app's PushTask; answers carry RESULT_CODE

    private static JsonObject rcv(String code, String message, Object... more) {
        JsonObject o = obj("RESULT_CODE", code, "RESULT_MSG", message);
        obj(more).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private synchronized JsonObject push(String task, JsonObject req) {
        if (req == null) return rcv("400", "malformed request");
        JsonObject data = isObject(req.get("data")) ? req.getAsJsonObject("data") : new JsonObject();
        String group = req.has("data") && req.get("data").isJsonPrimitive() ? req.get("data").getAsString() : "";
        Device device = devices.get(str(req, "deviceId"));
        switch (task) {
            case "register-service":
            case "update-service":
            case "register-service-user":
                if (str(req, "deviceId").isEmpty()) return rcv("400", "deviceId is missing");
                if (device == null) devices.put(str(req, "deviceId"), device = new Device(str(req, "deviceId")));
                if (task.equals("register-service-user")) {
                    device.cuid = str(data, "cuid");
                    device.cname = str(data, "cname");
                }
                if ("GCM".equals(str(data, "pnsid"))) {
                    device.gcmToken = str(data, "psid");
                    return rcv("200", "OK");
                }
                if (device.upnsPsid == null) device.upnsPsid = "P" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                return brokerInfo(rcv("200", "OK", "UPNS_PSID", device.upnsPsid));
            case "server-config":
            case "reconnect-info":
                for (Device d : devices.values())
                    if (d.upnsPsid != null && d.upnsPsid.equals(str(req, "upnsPsid"))) return brokerInfo(rcv("200", "OK"));
                return rcv("500", "not registered");
        }
        if (device == null) return rcv("500", "not registered");
        switch (task) {
            case "check-on":
            case "app-alive":
                return rcv("200", "OK");
            case "unregister-service":
                if ("GCM".equals(str(data, "pnsid"))) device.gcmToken = null;
                else device.upnsPsid = null;
                if (device.gcmToken == null && device.upnsPsid == null) devices.remove(device.id);
                return rcv("200", "OK");
            case "register-user":
                device.cuid = str(data, "cuid");
                device.cname = str(data, "cname");
                return rcv("200", "OK", "CUID", device.cuid);
            case "unregister-user":
                device.cuid = "";
                device.cname = "";
                return rcv("200", "OK");
            case "register-group":
                device.groups.add(group);
                return rcv("200", "OK", "GROUPS", String.join(",", device.groups));
            case "unregister-group":
                device.groups.remove(group);
                return rcv("200", "OK", "GROUPS", String.join(",", device.groups));
            case "init-badge":
                device.badge = Integer.parseInt(str(data, "BADGENO"));
                return rcv("200", "OK", "BADGENO", String.valueOf(device.badge));
            case "sent-ack":
            case "read-ack":
                if (!str(data, "currentBadgeNo").isEmpty() && !"-1".equals(str(data, "currentBadgeNo")))
                    device.badge = Integer.parseInt(str(data, "currentBadgeNo"));
                return rcv("200", "OK", "MESSAGE_KEY", str(data, "msgUniqueKey"), "STATUS", str(data, "status"));
            case "send-message":
                return sendMessage(data);
            default:
                return rcv("404", "no such task: " + task);
        }
    }

    private JsonObject brokerInfo(JsonObject answer) {
        String url = brokerUrl;
        answer.addProperty("UPNS_SERVER_URL", url);
        answer.addProperty("KEY_TCP_PORT", url.substring(url.lastIndexOf(':') + 1));
        answer.addProperty("KEY_IS_UPNS_SSL", "false");
        answer.addProperty("SERVER_VERSION", "4.1");
        return answer;
    }

    /**
     * Sends a message to the UPNS devices of the user it names: published on each device's topic
     * (its PSID) through the broker, as a client that signs in the way the broker asks of all.
     */
    private JsonObject sendMessage(JsonObject msg) {
        List<Device> to = new ArrayList<>();
        for (Device d : devices.values())
            if (!d.cuid.isEmpty() && d.cuid.equals(str(msg, "cuid"))) to.add(d);
        if (to.isEmpty()) return rcv("404", "no device of user " + str(msg, "cuid"));
        String seqno = String.valueOf(++messageCount);
        String badge = str(msg, "useBadgeNo").isEmpty() ? "1" : str(msg, "useBadgeNo");
        JsonObject message = obj("aps", obj("alert", str(msg, "message"), "badge", badge),
                "mps", obj("seqno", seqno, "senddate", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
                        "ext", str(msg, "ext"), "messageuniquekey", UUID.randomUUID().toString(), "sender", str(msg, "sender")),
                "BADGENO", badge);
        String clientId = "stand-in-server";
        try (MqttClient client = new MqttClient(brokerUrl, clientId, new MemoryPersistence())) {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(clientId);
            options.setPassword(Integer.toHexString(clientId.hashCode()).toCharArray());
            client.connect(options);
            for (Device d : to)
                if (d.upnsPsid != null) client.publish(d.upnsPsid, message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            client.disconnect();
        } catch (MqttException e) {
            return rcv("503", "broker: " + e.getMessage());
        }
        return rcv("200", "OK", "SEQNO", seqno, "RECEIVER_COUNT", String.valueOf(to.size()));
    }

    // ---- push error-log and UMPC servers: answers carry code and message

    private static JsonObject codeAnswer(int code, String message, Object... more) {
        JsonObject o = obj("code", code, "message", message);
        obj(more).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** The error-log server: RequestSender posts a form whose field "log" is the log as JSON text. */
    private void log(HttpExchange ex, String service) throws IOException {
        if (!"putAppLog.ctl".equals(service)) {
            send(ex, 404, codeAnswer(404, "no such service: " + service));
            return;
        }
        JsonObject log = parseObject(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("log"));
        if (log == null || str(log, "deviceid").isEmpty()) {
            send(ex, 400, codeAnswer(400, "field log is not a device's log (JSON with deviceid)"));
            return;
        }
        int logNo, ofDevice;
        synchronized (this) {
            logs.add(log);
            logNo = logs.size();
            ofDevice = logsOfDevice(str(log, "deviceid")).size();
        }
        send(ex, 200, codeAnswer(200, "log kept", "logNo", logNo, "deviceLogs", ofDevice));
    }

    // ---- UMPC server: purchase and last-session reports, JSON in and out

    private void umpc(HttpExchange ex, String service, JsonObject req) throws IOException {
        boolean purchase = "mobile/purchase".equals(service);
        String missing = req == null ? "a JSON object" : str(req, "appId").isEmpty() ? "appId"
                : str(req, "cuid").isEmpty() ? "cuid" : purchase && str(req, "id").isEmpty() ? "id" : null;
        if (!purchase && !"mobile/last-session".equals(service)) {
            send(ex, 404, codeAnswer(404, "no such service: " + service));
        } else if (missing != null) {
            send(ex, 400, codeAnswer(400, missing + " is missing"));
        } else {
            send(ex, 200, purchase ? purchase(req) : lastSession(req));
        }
    }

    /** Keeps a user's purchase of a campaign once; a repeated one is answered 201 with the first one's time. */
    private synchronized JsonObject purchase(JsonObject req) {
        String cuid = str(req, "cuid"), campaign = str(req, "id");
        Map<String, String> bought = purchases.computeIfAbsent(str(req, "appId"), k -> new HashMap<>())
                .computeIfAbsent(cuid, k -> new LinkedHashMap<>());
        String first = bought.get(campaign);
        if (first != null)
            return codeAnswer(201, "campaign " + campaign + " was already purchased by " + cuid,
                    "campaign", campaign, "purchasedAt", first, "purchaseCount", bought.size());
        String now = java.time.Instant.now().toString();
        bought.put(campaign, now);
        return codeAnswer(200, "purchase of campaign " + campaign + " by " + cuid + " recorded",
                "campaign", campaign, "purchasedAt", now, "purchaseCount", bought.size());
    }

    /** Records a user's session; the answer names the one before it ("" for the first) and how many there were. */
    private synchronized JsonObject lastSession(JsonObject req) {
        String cuid = str(req, "cuid");
        List<String> times = sessions.computeIfAbsent(str(req, "appId"), k -> new HashMap<>())
                .computeIfAbsent(cuid, k -> new ArrayList<>());
        String previous = times.isEmpty() ? "" : times.get(times.size() - 1);
        String now = java.time.Instant.now().toString();
        times.add(now);
        return codeAnswer(200, "session of " + cuid + " recorded", "lastSession", now, "previousSession", previous,
                "sessionCount", times.size());
    }

    // ---- app API

    private synchronized JsonObject join(JsonObject in) {
        String device = need(in, "device_id");
        if ("N".equalsIgnoreCase(str(in, "agree_yn"))) throw new ApiError("400", "terms not agreed");
        User user = usersByDevice.get(device);
        if (user == null) {
            user = new User("u" + (++userCount), device);
            user.favourites.addAll(defaultFavourites);
            usersById.put(user.id, user);
            usersByDevice.put(device, user);
        }
        if (user.token != null) usersByToken.remove(user.token); // a new join replaces the token
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        user.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        usersByToken.put(user.token, user);
        return result("0000", "OK", "user_id", user.id, "auth_tkn", user.token);
    }

    private synchronized JsonObject userLocation(String token, JsonObject in) {
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) throw new ApiError("401", "invalid or missing x-auth-token");
        String device = str(in, "device_id");
        record(device.isEmpty() ? user.deviceId : device, user, coord(in, "loc_lat", 90), coord(in, "loc_lon", 180));
        return result("0000", "OK");
    }

    private synchronized JsonObject favourites(JsonObject in) {
        User user = usersById.get(str(in, "user_id"));
        if (user == null) throw new ApiError("401", "unknown user: " + str(in, "user_id"));
        JsonObject current = areas.get(user.areaCd);
        JsonObject bookmark = obj("fullName", current == null ? "" : str(current, "name"),
                "locCd", current == null ? "" : user.areaCd, "currWidgetYn", "Y");
        JsonArray list = new JsonArray();
        for (String cd : user.favourites) {
            JsonObject area = areas.get(cd);
            if (area == null) continue;
            list.add(obj("name", str(area, "name"), "name2", str(area, "name2"), "type", str(area, "type"),
                    "loc_cd", cd, "area_cd", str(area, "area_cd"), "road_cd", "", "widgetYn", "N"));
        }
        return result("0000", "OK", "widgetBookmark", bookmark, "list", list);
    }

    // ---- location upload

    private synchronized JsonObject locationUpload(JsonObject in) {
        String device = need(in, "device_id");
        record(device, usersByDevice.get(device), coord(in, "loc_lat", 90), coord(in, "loc_lon", 180));
        return result("0000", "OK");
    }

    /** Records a device's position as its nearest area, and as the user's current area. */
    private void record(String device, User user, double lat, double lon) {
        String cd = str(nearest(lat, lon), "loc_cd");
        areaByDevice.put(device, cd);
        if (user != null) user.areaCd = cd;
    }

    // ---- widget weather

    private JsonObject widgetWeather(Map<String, String> q) {
        JsonObject area = areas.get(q.getOrDefault("locCd", ""));
        double lat = number(q.get("lat")), lon = number(q.get("lon"));
        if (area == null && (lat != 0 || lon != 0) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180)
            area = nearest(lat, lon);
        if (area == null) return result("9999", "unknown locCd and no coordinates");

        // Current weather and the hourly forecast are the data file's fixed values whatever the
        // time of the request, not observations; a missing pm25 gives level 0 and a missing
        // yesterdayTmp gives -999.
        JsonObject w = area.getAsJsonObject("weather");
        double tmp = w.get("tmp").getAsDouble();
        JsonObject cur = obj("address", str(area, "name"), "odamIcon", str(w, "icon"), "odamTmp", fmt(tmp),
                "chillTmp", fmt(windChill(tmp, w.get("wind").getAsDouble())),
                "odamRn1", fmt(w.get("rn1").getAsDouble()),
                "compToYesterdayTmp",
                w.has("yesterdayTmp") ? (int) Math.round(tmp - w.get("yesterdayTmp").getAsDouble()) : UNKNOWN_DIFF,
                "pointWarning", str(w, "warning"),
                "impactFctExists", w.has("impact") && w.get("impact").getAsBoolean(),
                "pm25Level", pm25Level(w.has("pm25") ? w.get("pm25").getAsDouble() : -1),
                "odamUpdated", str(w, "updated"));

        JsonArray items = new JsonArray();
        for (JsonElement e : w.getAsJsonArray("hourly")) {
            JsonObject h = e.getAsJsonObject();
            double t = h.get("t").getAsDouble();
            items.add(obj("time", h.get("h").getAsInt() + "\uC2DC", // "<hour>si"
                    "weatherIcon", str(h, "icon"), "temp", String.valueOf(Math.round(t)), "tempValue", (float) t));
        }
        return result("0000", "OK", "data", obj("curWeather", cur, "forecast", obj("items", items)));
    }

    /** Grade of a PM2.5 concentration (ug/m3) by the data file's table; negative = no reading (level 0). */
    private JsonObject pm25Level(double value) {
        JsonObject grade = pm25Grades.get(0).getAsJsonObject();
        for (int i = 1; value >= 0 && i < pm25Grades.size(); i++) {
            grade = pm25Grades.get(i).getAsJsonObject();
            if (grade.has("max") && value <= grade.get("max").getAsDouble()) break;
        }
        return obj("level", grade.get("level").getAsInt(), "text", str(grade, "text"), "color", str(grade, "color"));
    }

    /** Wind chill (C) from temperature (C) and wind (m/s); the temperature itself outside its range. */
    private static double windChill(double t, double windMs) {
        double v = Math.pow(windMs * 3.6, 0.16);
        return (t > 10 || windMs * 3.6 < 4.8) ? t : 13.12 + 0.6215 * t - 11.37 * v + 0.3965 * v * t;
    }

    // ---- area code by coordinates

    private JsonObject address(Map<String, String> q) {
        String[] point = q.getOrDefault("point", "").split(",");
        double lon = point.length == 2 ? number(point[0]) : Double.NaN;
        double lat = point.length == 2 ? number(point[1]) : Double.NaN;
        if (!"getAddress".equalsIgnoreCase(q.get("request")) || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            String text = "bad request or point: " + q.get("request") + " " + q.get("point");
            return obj("response", obj("status", "ERROR", "error", obj("text", text)));
        }
        // Any point within range gets the nearest area of the data file, always typed parcel; the
        // real address service resolves the point's own address.
        JsonObject area = nearest(lat, lon);
        JsonObject structure = obj("level1", str(area, "level1"), "level2", str(area, "level2"),
                "level4A", str(area, "level4A"), "level4AC", str(area, "loc_cd"));
        JsonArray result = new JsonArray();
        result.add(obj("type", "parcel", "text", str(area, "name"), "structure", structure));
        return obj("response", obj("status", "OK", "result", result));
    }

    // ---- helpers

    /** The area nearest to the point (great-circle distance). */
    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonObject area : areas.values()) {
            double la1 = Math.toRadians(lat), la2 = Math.toRadians(area.get("lat").getAsDouble());
            double dLon = Math.toRadians(area.get("lon").getAsDouble() - lon);
            double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                    + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2); // haversine
            if (h < bestDist) { bestDist = h; best = area; }
        }
        return best;
    }

    private static JsonObject result(String code, String message, Object... more) {
        JsonObject o = obj("result_cd", code, "result_msg", message);
        obj(more).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** A JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isObject(JsonElement e) { return e != null && e.isJsonObject(); }

    /** A member as a string; "" when missing or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(JsonObject o, String key) {
        String value = str(o, key);
        if (value.isEmpty()) throw new ApiError("400", key + " is missing");
        return value;
    }

    /** A coordinate member (string or number) within +-limit, else a 400. */
    private static double coord(JsonObject o, String key, double limit) {
        double value = number(str(o, key));
        if (!(Math.abs(value) <= limit)) throw new ApiError("400", "bad " + key + ": " + str(o, key));
        return value;
    }

    /** The number in text; NaN when it is not one. */
    private static double number(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String fmt(double value) {
        double rounded = Math.round(value * 10) / 10.0;
        return rounded == Math.rint(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    private static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** The fields of a URL query or an application/x-www-form-urlencoded body. */
    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
