/*
 * Runnable that sends one request and turns the outcome into exactly one ResponseCallback call, as
 * long as the callback itself does not throw. A failed send or body read goes to onFailure;
 * otherwise onResponse receives the headers, the body text and the status code.
 */
package client.android.library.core.networks.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends one request on NetworkClient's executor and hands the answer to its callback.
 */
public class RequestTask implements Runnable {
    private final DefaultHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final ResponseCallback callback;

    public RequestTask(DefaultHttpClient client, HttpContext context, HttpUriRequest request, ResponseCallback callback) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpResponse response;
        String body;
        try {
            response = client.execute(request, context);
            // An answer with no entity gets an empty body. The second argument of
            // EntityUtils.toString is only the fallback charset: a charset that the response
            // declares is used first. Reading the body to its end also consumes the entity.
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            // Any exception, a runtime one included, ends the task here, so onResponse is never
            // called for this request.
            callback.onFailure(e);
            return;
        }
        // Called outside the try, so an exception thrown by onResponse is not reported through
        // onFailure; it leaves run instead.
        callback.onResponse(response.getAllHeaders(), body, response.getStatusLine().getStatusCode());
    }
}
