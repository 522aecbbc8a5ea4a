/*
 * Drives a web screen's requestData calls against a local HTTP server and reads back what the page
 * would receive, taken from the last javascript: URL the screen loaded. answer() notes that URL
 * and starts the request. It then alternates short sleeps with draining the main looper until the
 * URL changes, because the reply is delivered through main-looper work. The join test stores the
 * auth token in the AppConfig singleton before its later calls. One test starts its own JDK
 * HttpServer on a free port and points requests at it through retargetUrl.
 */
package kr.go.jalbenia.weatherapp.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import d4.ErrorInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kr.go.jalbenia.weatherapp.AppRun;
import kr.go.jalbenia.weatherapp.BaseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import y3.AppConfig;
import y3.DataRequestListener;

/**
 * A screen's requests to the app server GW_PRO_SER, through AppConfig's network config and
 * HttpDefaultNetworkManager, answered by the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Fixed port 18080; stopServer must run after every test so the next one can start here, and a
     * test that stops it early sets it to null.
     */
    private StandInServer server = StandInServer.start(18080);
    private final BaseActivity web = AppRun.startWebScreen();

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Sends a request as a screen does and returns the page's callback argument. */
    private JSONObject request(String trCode, JSONObject body) throws Exception {
        // Suits only answers that are JSON objects; the plain-string answer is checked through
        // answer() directly.
        return new JSONObject(answer(trCode, body, null));
    }

    /**
     * The page's callback argument as the page gets it; retargetUrl, when given, replaces the
     * server's address.
     */
    private String answer(String trCode, JSONObject body, String retargetUrl) throws Exception {
        ErrorInfo options = new ErrorInfo();
        options.targetServerName = "GW_PRO_SER";
        options.indicator = false;
        options.retargetUrl = retargetUrl;
        // Taken before sending so the loop below can tell a new answer from what the screen loaded
        // earlier.
        String before = AppRun.lastUrl(web);
        web.requestData(trCode, "onAnswer", new DataRequestListener(body), options);
        // Up to 200 polls 25 ms apart, about 5 seconds, each draining the main looper so posted
        // callbacks run; the assertion fails if no new URL arrived.
        for (int i = 0; i < 200 && AppRun.lastUrl(web).equals(before); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = AppRun.lastUrl(web);
        assertTrue(url, url.startsWith("javascript:onAnswer("));
        // Cuts the prefix and the closing parenthesis, so javascript:onAnswer({"a":1}) gives
        // {"a":1}.
        return url.substring("javascript:onAnswer(".length(), url.length() - 1);
    }

    @Test
    public void joinLocationAndFavouritesReachTheServerAndAnswerTheCaller() throws Exception {
        JSONObject join = request("mobile/api/user/join",
                new JSONObject().put("device_id", "device-1").put("type_cd", "K").put("agree_yn", "Y"));
        assertEquals("0000", join.getString("result_cd"));
        String userId = join.getString("user_id");
        // The following location and favourites requests rely on this token being set.
        AppConfig.getInstance().setVariable("x-auth-token", join.getString("auth_tkn"));

        JSONObject location = request("mobile/api/user/location",
                new JSONObject().put("loc_lat", "37.5").put("loc_lon", "126.9").put("device_id", "device-1"));
        assertEquals("0000", location.getString("result_cd"));
        // The server derives the area from the coordinates, so the expected bookmark code is asked
        // of it rather than written here.
        String area = server.currentAreaOfDevice("device-1");

        JSONObject favourites = request("mobile/api/favorite/list", new JSONObject().put("user_id", userId));
        assertEquals(area, favourites.getJSONObject("widgetBookmark").getString("locCd"));
        assertTrue(favourites.getJSONArray("list").length() > 0);
    }

    @Test
    public void aResultCodeOtherThan200ReachesHandlingError() throws Exception {
        // A 401 reaches the page as an error object carrying the request's trcode and that code
        // instead of the server's body.
        JSONObject error = request("mobile/api/favorite/list", new JSONObject().put("user_id", "nobody"));
        assertEquals("mobile/api/favorite/list", error.getString("trcode"));
        assertEquals("401", error.getString("code"));
    }

    @Test
    public void answersOfAnotherShapeReachTheCaller() throws Exception {
        // A server that echoes screen_id, and answers each path in its own shape.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
            // Reads screen_id from the query, or else from the body as the digits after
            // 'screen_id' and any non-word characters; (?s) lets the pattern span lines.
            String screenId = (query != null ? query : new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).replaceAll("(?s).*screen_id\\W+(\\d+).*", "$1");
            String head = "{\"result_code\":\"200\",\"screen_id\":\"" + screenId + "\"}";
            // /text is not JSON, /code has a head result_code other than 200, /plain has a string
            // body, and every other path has an object body.
            String reply = path.equals("/text") ? "Service Unavailable"
                    : path.equals("/code") ? "{\"head\":{\"result_code\":\"E01\",\"result_msg\":\"busy\",\"screen_id\":\"" + screenId + "\"},\"body\":{}}"
                    : path.equals("/plain") ? "{\"head\":" + head + ",\"body\":\"ok\"}"
                    : "{\"head\":" + head + ",\"body\":{\"moved\":true}}";
            if (path.equals("/moved")) exchange.getResponseHeaders().set("Location", "/moved-here?screen_id=" + screenId);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/moved") ? 307 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        other.start();
        String url = "http://127.0.0.1:" + other.getAddress().getPort();
        try {
            JSONObject body = new JSONObject().put("device_id", "device-1");
            // A non-JSON reply and a non-200 result_code both reach the page as code 9997; the
            // second also carries result_msg as message.
            assertEquals("9997", new JSONObject(answer("text", body, url + "/text")).getString("code"));
            JSONObject code = new JSONObject(answer("code", body, url + "/code"));
            assertEquals("9997", code.getString("code"));
            assertEquals("busy", code.getString("message"));
            // The string body arrives as a JSON string literal, quotes included.
            assertEquals("\"ok\"", answer("plain", body, url + "/plain"));
            // /moved answers 307 with a Location back on this server, so a true moved flag shows
            // the redirect was followed.
            assertTrue(new JSONObject(answer("moved", body, url + "/moved")).getBoolean("moved"));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void aServerThatDoesNotAnswerReachesHandlingError() throws Exception {
        server.stop();
        server = null;
        JSONObject error = request("mobile/api/user/join", new JSONObject().put("device_id", "device-1"));
        // With the server stopped, nothing answers on the port, and the page gets code 9996.
        assertEquals("9996", error.getString("code"));
    }
}
