// Stand-in for the outside hosts of the English alert texts that the push DB fetches: the weather-warning list API, the warning XML files and the earthquake CAP files.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under the path it is registered on, the paths of the hosts that the app's config maps
 * onto it (scheme and host replaced, path and query kept):
 * <ul>
 * <li>{@code /1360000/WthrWrnInfoService/getWthrWrnList?...} the list of weather warnings
 * issued between fromTmFc and toTmFc (yyyyMMdd) by station stnId, as JSON;</li>
 * <li>{@code /w/repositary/xml/wrn/xml/KR.W<yyMM><tmSeq, 3 digits>_<tmFc>_<kind+action code>_<tmSeq>.xml}
 * one warning as CAP XML with a ko-KR and an en-US {@code info};</li>
 * <li>{@code /noti/CAP/<yyyy>/CAP_<earthquake id>_<report class>_1.xml} an earthquake's CAP XML with
 * the English headline and description as parameters.</li>
 * </ul>
 * Warnings and earthquakes come from english-alerts.json, their times counted back from the
 * server's clock (the machine's zone).
 */
public final class EnglishAlertService implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String LIST_PATH = "/1360000/WthrWrnInfoService/getWthrWrnList";
    private static final Pattern WARNING_FILE =
            Pattern.compile("/w/repositary/xml/wrn/xml/KR\\.W(\\d{4})(\\d{3,})_(\\d{12})_([A-Z]{2}[A-Z])_(\\d+)\\.xml");
    private static final Pattern QUAKE_FILE = Pattern.compile("/noti/CAP/(\\d{4})/CAP_(.+)_(\\d*)_1\\.xml");
    private static final DateTimeFormatter TM_FC = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm z", Locale.ENGLISH);

    private final Map<String, JsonObject> kinds = new HashMap<>();
    private final JsonObject levels, actions;
    private final JsonArray warnings, quakeReports;
    private final Map<String, JsonObject> quakes = new HashMap<>();

    /** A warning of the data file at its issue time. */
    private static final class Warning {
        final JsonObject data;
        final ZonedDateTime issued;

        Warning(JsonObject data, ZonedDateTime issued) { this.data = data; this.issued = issued; }

        String tmFc() { return issued.format(TM_FC); }

        int tmSeq() { return data.get("tmSeq").getAsInt(); }
    }

    public EnglishAlertService() throws IOException {
        JsonObject data;
        try (InputStream in = EnglishAlertService.class.getResourceAsStream("english-alerts.json")) {
            if (in == null) throw new IOException("english-alerts.json is not on the class path");
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("warningKinds")) kinds.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        levels = data.getAsJsonObject("warningLevels");
        actions = data.getAsJsonObject("warningActions");
        warnings = data.getAsJsonArray("warnings");
        quakeReports = data.getAsJsonArray("quakeReports");
        for (JsonElement e : data.getAsJsonArray("quakes")) quakes.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().replaceAll("/+$", "").length());
            Matcher m;
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "GET only");
            } else if (LIST_PATH.equals(path)) {
                send(ex, 200, "application/json", GSON.toJson(warningList(query(ex))));
            } else if ((m = WARNING_FILE.matcher(path)).matches()) {
                String xml = warningXml(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5));
                send(ex, xml == null ? 404 : 200, xml == null ? "text/plain" : "application/xml", xml == null ? "no such warning file: " + path : xml);
            } else if ((m = QUAKE_FILE.matcher(path)).matches()) {
                String xml = quakeCap(m.group(1), m.group(2), m.group(3));
                send(ex, xml == null ? 404 : 200, xml == null ? "text/plain" : "application/xml", xml == null ? "no such CAP file: " + path : xml);
            } else {
                send(ex, 404, "text/plain", "no such service: " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- the warning list (JSON): response.header, response.body.items.item[]

    private JsonObject warningList(Map<String, String> q) {
        // Any non-empty service key is accepted here; the real list service answers error 30 for a
        // key that is not registered with it.
        if (q.getOrDefault("ServiceKey", q.getOrDefault("serviceKey", "")).isEmpty())
            return listAnswer("30", "SERVICE_KEY_IS_NOT_REGISTERED_ERROR", null);
        // Only JSON is served; a request without dataType=JSON, which the real list service would
        // answer in XML, gets error 10 here.
        if (!"JSON".equalsIgnoreCase(q.get("dataType")))
            return listAnswer("10", "INVALID_REQUEST_PARAMETER_ERROR(dataType: JSON only)", null);
        LocalDate from, to;
        int pageNo, rows;
        try {
            from = LocalDate.parse(q.getOrDefault("fromTmFc", ""), DAY);
            to = LocalDate.parse(q.getOrDefault("toTmFc", ""), DAY);
            pageNo = Integer.parseInt(q.getOrDefault("pageNo", "1"));
            rows = Integer.parseInt(q.getOrDefault("numOfRows", "10"));
        } catch (DateTimeParseException | NumberFormatException e) {
            return listAnswer("10", "INVALID_REQUEST_PARAMETER_ERROR(" + e.getMessage() + ")", null);
        }
        if (pageNo < 1 || rows < 1) return listAnswer("10", "INVALID_REQUEST_PARAMETER_ERROR(pageNo, numOfRows)", null);

        List<Warning> found = new ArrayList<>();
        for (Warning w : currentWarnings()) {
            LocalDate day = w.issued.toLocalDate();
            String stnId = q.getOrDefault("stnId", "");
            if (!day.isBefore(from) && !day.isAfter(to) && (stnId.isEmpty() || stnId.equals(str(w.data, "stnId"))))
                found.add(w);
        }
        if (found.isEmpty()) return listAnswer("03", "NO_DATA", null);
        found.sort(Comparator.comparing(Warning::tmFc).thenComparing(Warning::tmSeq).reversed());

        JsonArray items = new JsonArray();
        for (int i = (pageNo - 1) * rows; i < found.size() && i < pageNo * rows; i++) {
            Warning w = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("stnId", str(w.data, "stnId"));
            item.addProperty("title", koreanTitle(w));
            item.addProperty("tmFc", Long.parseLong(w.tmFc()));
            item.addProperty("tmSeq", w.tmSeq());
            items.add(item);
        }
        JsonObject itemsObj = new JsonObject();
        itemsObj.add("item", items);
        JsonObject body = new JsonObject();
        body.addProperty("dataType", "JSON");
        body.add("items", itemsObj);
        body.addProperty("pageNo", pageNo);
        body.addProperty("numOfRows", rows);
        body.addProperty("totalCount", found.size());
        return listAnswer("00", "NORMAL_SERVICE", body);
    }

    private static JsonObject listAnswer(String code, String message, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("resultCode", code);
        header.addProperty("resultMsg", message);
        JsonObject response = new JsonObject();
        response.add("header", header);
        if (body != null) response.add("body", body);
        JsonObject root = new JsonObject();
        root.add("response", response);
        return root;
    }

    /** e.g. "[특보] 제12-7호 : 2026.12.14.06:00 / 강풍주의보 발표(*)" */
    private String koreanTitle(Warning w) {
        return "[특보] 제" + w.issued.format(DateTimeFormatter.ofPattern("MM")) + "-" + w.tmSeq() + "호 : "
                + w.issued.format(DateTimeFormatter.ofPattern("yyyy.MM.dd.HH:mm")) + " / "
                + str(kind(w), "ko") + str(w.data, "level") + " " + str(w.data, "action") + "(*)";
    }

    // ---- one warning (CAP XML), by its file name

    /** null when no warning of the data has that announce time, sequence and code. */
    private String warningXml(String yyMM, String paddedSeq, String tmFc, String code, String seq) {
        Warning w = null;
        for (Warning c : currentWarnings())
            if (c.tmFc().equals(tmFc) && String.valueOf(c.tmSeq()).equals(seq)) w = c;
        if (w == null || Integer.parseInt(paddedSeq) != w.tmSeq() || !yyMM.equals(tmFc.substring(2, 6))
                || !code.equals(eventCode(w)))
            return null;
        JsonObject kind = kind(w);
        List<String> areasKo = new ArrayList<>(), areasEn = new ArrayList<>();
        for (JsonElement a : w.data.getAsJsonArray("areas")) {
            areasKo.add(str(a.getAsJsonObject(), "ko"));
            areasEn.add(str(a.getAsJsonObject(), "en"));
        }
        String action = str(w.data, "action");
        String msgType = "발표".equals(action) ? "Alert" : "해제".equals(action) ? "Cancel" : "Update";
        String shown = w.issued.format(SHOWN);
        String en = str(kind, "en") + " " + str(levels.getAsJsonObject(str(w.data, "level")), "en") + " " + str(actions, action);
        // The sender is a fixed text here rather than the issuing agency that a real CAP file
        // names, and the areas are plain joined names from the data file.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">\n"
                + "  <identifier>" + esc("KR.W" + yyMM + paddedSeq + "_" + tmFc + "_" + code + "_" + seq) + "</identifier>\n"
                + "  <sender>stand-in</sender>\n"
                + "  <sent>" + w.issued.toOffsetDateTime() + "</sent>\n"
                + "  <status>Actual</status>\n"
                + "  <msgType>" + msgType + "</msgType>\n"
                + "  <scope>Public</scope>\n"
                + info("ko-KR", str(kind, "ko") + str(w.data, "level"), koreanTitle(w), shown + " " + action,
                        String.join(", ", areasKo), shown)
                + info("en-US", en.substring(0, en.lastIndexOf(' ')), en + " for " + String.join(", ", areasEn), shown,
                        String.join(", ", areasEn), shown)
                + "</alert>\n";
    }

    private static String info(String language, String event, String headline, String description, String t2, String t3) {
        return "  <info>\n"
                + "    <language>" + language + "</language>\n"
                + "    <category>Met</category>\n"
                + "    <event>" + esc(event) + "</event>\n"
                + "    <headline>" + esc(headline) + "</headline>\n"
                + "    <description>" + esc(description) + "</description>\n"
                + parameter("t2", t2) // target areas
                + parameter("t3", t3) // effective from
                + "  </info>\n";
    }

    private static String parameter(String name, String value) {
        return "    <parameter>\n"
                + "      <valueName>" + esc(name) + "</valueName>\n"
                + "      <value>" + esc(value) + "</value>\n"
                + "    </parameter>\n";
    }

    /** Kind code and action code, e.g. SW + A for a strong wind advisory issued. */
    private String eventCode(Warning w) {
        JsonObject level = levels.getAsJsonObject(str(w.data, "level"));
        return str(w.data, "kind") + str(level.getAsJsonObject("actions"), str(w.data, "action"));
    }

    private JsonObject kind(Warning w) { return kinds.get(str(w.data, "kind")); }

    /** The data's warnings, each issued daysAgo days before today at its time. */
    private List<Warning> currentWarnings() {
        // Issue times are counted back from this server's clock on every request, so the same
        // warning gets a new tmFc each day and its file name changes with it, unlike the real
        // hosts, whose warnings keep the time they were issued.
        ZonedDateTime now = ZonedDateTime.now();
        List<Warning> list = new ArrayList<>();
        for (JsonElement e : warnings) {
            JsonObject o = e.getAsJsonObject();
            LocalDateTime at = now.toLocalDate().minusDays(o.get("daysAgo").getAsInt()).atTime(LocalTime.parse(str(o, "time")));
            list.add(new Warning(o, at.atZone(now.getZone())));
        }
        return list;
    }

    // ---- an earthquake (CAP XML), by its id, the year of the event and the report class

    /** null when no earthquake has that id, happened in that year and falls in that report class. */
    private String quakeCap(String year, String id, String code) {
        JsonObject quake = quakes.get(id);
        if (quake == null) return null;
        // The event time moves with the clock, minutesAgo before each request and cut to the
        // minute, so the year in a valid file path can change at New Year; a real CAP file keeps
        // its event's time.
        ZonedDateTime at = ZonedDateTime.now().minusMinutes(quake.get("minutesAgo").getAsLong()).withSecond(0).withNano(0);
        double magnitude = quake.get("magnitude").getAsDouble();
        JsonObject report = null;
        for (JsonElement e : quakeReports)
            if (report == null && magnitude >= e.getAsJsonObject().get("minMagnitude").getAsDouble()) report = e.getAsJsonObject();
        if (report == null || !str(report, "code").equals(code) || !year.equals(String.valueOf(at.getYear()))) return null;

        String m = String.format(Locale.ROOT, "M%.1f", magnitude);
        String place = String.format(Locale.ROOT, "%.2f N, %.2f E", quake.get("lat").getAsDouble(), quake.get("lon").getAsDouble());
        String headlineEn = "[" + str(report, "en") + "] " + m + " earthquake " + str(quake, "en");
        String descriptionEn = "A magnitude " + String.format(Locale.ROOT, "%.1f", magnitude) + " earthquake occurred " + str(quake, "en")
                + " (" + place + ") at " + at.format(SHOWN) + ", at a depth of " + quake.get("depthKm").getAsInt()
                + " km. Maximum intensity: " + str(quake, "maxIntensity") + ".";
        String headlineKo = "[" + str(report, "ko") + "] " + str(quake, "ko") + " 규모 " + String.format(Locale.ROOT, "%.1f", magnitude);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">\n"
                + "  <identifier>" + esc("CAP_" + id + "_" + code + "_1") + "</identifier>\n"
                + "  <sender>stand-in</sender>\n"
                + "  <sent>" + at.toOffsetDateTime() + "</sent>\n"
                + "  <status>Actual</status>\n"
                + "  <msgType>Alert</msgType>\n"
                + "  <scope>Public</scope>\n"
                + "  <info>\n"
                + "    <language>ko-KR</language>\n"
                + "    <category>Geo</category>\n"
                + "    <event>지진</event>\n"
                + "    <headline>" + esc(headlineKo) + "</headline>\n"
                + "    <parameter>\n"
                + "      <valueName>magnitude</valueName>\n"
                + "      <value>" + String.format(Locale.ROOT, "%.1f", magnitude) + "</value>\n"
                + "    </parameter>\n"
                + parameter("headline.en", headlineEn)
                + parameter("description.en", descriptionEn)
                + "    <area>\n"
                + "      <areaDesc>" + esc(str(quake, "ko")) + "</areaDesc>\n"
                + "      <circle>" + quake.get("lat").getAsDouble() + "," + quake.get("lon").getAsDouble() + " 0</circle>\n"
                + "    </area>\n"
                + "  </info>\n"
                + "</alert>\n";
    }

    // ---- helpers

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        return StandInServer.form(ex.getRequestURI().getRawQuery());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
