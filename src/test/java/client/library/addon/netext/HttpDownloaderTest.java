/*
 * Tests HttpDownloader against a JDK HttpServer on a loopback port that the OS picks. The
 * constructor registers two handlers and starts the server. Each test drives downloads through the
 * download helpers, which block on a latch until the listener reports success or failure, and
 * stopServer shuts the server after each test. The forecast handler echoes the request method back
 * as JSON, so a test can tell which request produced a saved file. The catch-all handler answers
 * four bytes and names a file through Content-Disposition only for /files/report.
 */
package client.library.addon.netext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import y3.AppConfig;

/**
 * HttpDownloader saves what a URL answers in the app's storage and reports the saved path.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer server;

    /**
     * JUnit builds a new instance for each test, so every test gets its own server and port. The
     * app context is set on AppConfig before any HttpDownloader is created.
     */
    public HttpDownloaderTest() throws Exception {
        AppConfig.getInstance().setApplicationContext(app);
        // Port 0 lets the OS pick a free port, which download reads back when it builds the URL. A
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/forecast.json", exchange -> {
            byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The root context catches every path that the more specific forecast context does not
        // match, including / and /files/report.
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/files/report")) {
                exchange.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename=\"report.pdf\"; filename*=UTF-8''report.pdf");
            }
            // The declared length 4 matches the byte count of the body written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Uses the forecast path with a query string and empty header JSON. The tests show that the
     * saved name comes from the path and not from the query.
     */
    private JSONObject download(String method, String overwrite) throws Exception {
        return download("/files/forecast.json?days=3", "{}", method, overwrite);
    }

    /** The saved file's paths, or null when the download failed. */
    private JSONObject download(String path, String headers, String method, String overwrite) throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this thread,
        // because captured locals must be effectively final.
        final JSONObject[] saved = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        new HttpDownloader(app, new HttpDownloader.DownloadListener() {
            @Override
            public void onProgress(long totalSize, long downloadedSize) {
            }

            @Override
            public void onSuccess(int httpStatusCode, JSONObject headerJson, JSONObject result) {
                saved[0] = result;
                done.countDown();
            }

            @Override
            public void onFail(int httpStatusCode, JSONObject headerJson) {
                done.countDown();
            }
        }, url, "app://downloads", method, headers, "{\"day\":\"today\"}", "UTF-8", "5000", overwrite);
        // Fails the test if neither callback arrives within ten seconds. onFail counts down
        // without setting saved[0], so a failed download returns null.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return saved[0];
    }

    @Test
    public void downloadSavesTheFileAndReportsItsPath() throws Exception {
        JSONObject result = download("GET", "Y");
        File file = new File(result.getString("source"));
        assertEquals(new File(app.getFilesDir(), "downloads/forecast.json"), file);
        assertEquals("{\"method\":\"GET\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("downloads/forecast.json", result.getString("path"));
        assertEquals("app", result.getString("alias"));

        // Overwrite N keeps the first file, so the second download is saved as forecast(1).json.
        // Its body shows that the POST method reached the server.
        JSONObject second = download("POST", "N");
        assertEquals(new File(app.getFilesDir(), "downloads/forecast(1).json").getPath(), second.getString("source"));
        assertEquals("{\"method\":\"POST\"}", new String(Files.readAllBytes(new File(second.getString("source")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aNamedOrUnnamedFileAndABadUrlEachGetAnAnswer() throws Exception {
        // The URL path has no extension here, and the saved name report.pdf comes from the
        // Content-Disposition header.
        JSONObject report = download("/files/report", "{}", "GET", "Y");
        assertEquals(new File(app.getFilesDir(), "downloads/report.pdf").getPath(), report.getString("source"));
        // The root path gives the downloader no name to save under, and it reports failure. The
        // path with an unencoded space, sent with empty header text, also ends in onFail, so both
        // return null.
        assertNull(download("/", "{}", "GET", "Y"));
        assertNull(download("/files/a b.json", "", "GET", "Y"));
    }
}
