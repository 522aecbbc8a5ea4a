/*
 * Sends a JSON object as a POST body and returns the response text, blocking the calling thread.
 * It checks connectivity first, uses one timeout for both connecting and reading, and always
 * disconnects in finally.
 */
package pushnet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.util.PushSettings;

/**
 * A blocking JSON POST for the UMPC reports (PushManager2 runs it on a background thread).
 */
public class HttpClient2 {
    /**
     * Default is 30 s, applied to the connect and to each read.
     */
    private int timeout = 30000;

    /** Connect and read timeout, in ms. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Posts body to url and returns the answer's text. An error status still returns the
     * server's text when it sent one (the caller reads the server's JSON code and message).
     *
     * @throws IOException without a network, when the server can't be reached, or on an error
     *                     status with no text
     */
    public String postJSON(String url, JSONObject body, Context context, String contentType) throws IOException {
        // A null context skips the connectivity check.
        if (context != null && !PushSettings.checkNetwork(context)) {
            throw new IOException("network is not connected");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            // String.valueOf makes a null body the text "null" rather than throwing.
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            // A known length lets the body stream without buffering and sets Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream; getErrorStream may
            // be null, which read turns into "".
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Example: a 500 whose body is the server's JSON returns that text, while a 404 with
            // an empty body throws.
            if (status >= 400 && text.trim().isEmpty()) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = input.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
