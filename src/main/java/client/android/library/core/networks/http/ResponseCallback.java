/*
 * Receives the outcome of one request: its headers, body and status code, or the exception that
 * stopped it.
 */
package client.android.library.core.networks.http;

import org.apache.http.Header;

/**
 * Result of one request that NetworkClient sent.
 */
public interface ResponseCallback {
    void onResponse(Header[] headers, String body, int statusCode);

    /** The request could not be sent or its answer not read. */
    void onFailure(Exception e);
}
