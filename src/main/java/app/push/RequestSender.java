/*
 * Sends push-library HTTP requests through one shared Volley queue and reports each outcome to a
 * ResultCallback. getInstance creates the singleton and its queue on the first call and refreshes
 * the stored context on every call. requestGET and requestPOST enqueue string requests, while
 * logError and errorName map Volley error types to short names. sendErrorLog packs device and push
 * state into a JSON log, posts it to a stored log server and retries failures from inside the
 * callback, using a static counter shared by all sends.
 */
package app.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push3.PushManager;
import app.util.PushSettings;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import app.common.PushConfig;
import app.common.PushLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class RequestSender {

    /**
     * Retries allowed after the first failed log post, so with 2 one log is posted at most three
     * times.
     */
    final int maxRetries = 2;
    /**
     * Static, so overlapping sendLog chains share and reset a single counter.
     */
    static  int retryCount = 0;

    /**
     * Replaced on every getInstance call; sendLog reads whichever context was passed last.
     */
    static Context appContext;
    static RequestSender instance = null;
    /**
     * Created from the first context only and reused for all later requests; the public
     * constructor leaves it unset, so getInstance must run before any request is sent.
     */
    static RequestQueue requestQueue;

    public static RequestSender getInstance(Context context) {
        if(instance == null) {
            instance = new RequestSender();
            requestQueue = Volley.newRequestQueue(context);
        }
        appContext = context;

        return instance;
    }

    public RequestSender() {
    }

    /**
     * The URL is built by plain concatenation after a "?", so param must already be an encoded
     * query string. Any response counts as success, onResultObject is never called, and Volley's
     * default retry policy applies.
     */
    public void requestGET(final String serverUrl, String param, final ResultCallback callback) {
        PushLog.i(serverUrl + param);

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                serverUrl + "?" + param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PushLog.i(response);
                        callback.onResult(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logError(error);
                        callback.onResult(false);
                    }
                }
        );
        requestQueue.add(stringRequest);

    }

    /**
     * onResult always fires before onResultObject, which gets the response body on success or
     * errorName's label on failure.
     */
    public void requestPOST(final String serverUrl,  final HashMap<String, String> params, final ResultCallback callback) {
        PushLog.i(serverUrl + params.toString());

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                serverUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PushLog.d(response);
                        callback.onResult(true);
                        callback.onResultObject(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logError(error);
                        callback.onResult(false);
                        callback.onResultObject(errorName(error));
                    }
                }
        ) {
            // Volley form-encodes the map returned here as the POST body.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Sixty-second timeout with zero Volley retries, so a failure reaches the error listener
        // once and any retrying is up to the caller, as sendLog does.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Order matters: NoConnectionError is a subclass of NetworkError, so testing NetworkError
     * first would report it under the wrong name. An error matching none of the listed types logs
     * nothing.
     */
    static void logError(VolleyError error) {
        if (error instanceof TimeoutError) {
            PushLog.e("TimeOutError");
            // TimeoutError
        } else if (
                error instanceof NoConnectionError) {
            // NoConnectionError
            PushLog.e("NoConnectionError");
        } else if (error instanceof AuthFailureError) {
            PushLog.e("AuthFailureError");
            // AuthFailureError
        } else if (error instanceof ServerError) {
            PushLog.e("ServerError");
            // Error indicating that there was a server side error
        } else if (error instanceof NetworkError) {
            PushLog.e("NetworkError");
            // Error indicating that there was a network error
        } else if (error instanceof ParseError) {
            PushLog.e("ParseError");
            // Error indicating that there was an error parsing a response
        }
    }

    /**
     * Same test order as logError; types matching none of the branches, such as a plain
     * VolleyError, give "unknown".
     */
    static String errorName(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "TimeOutError";
            // TimeoutError
        } else if (
                error instanceof NoConnectionError) {
            // NoConnectionError
            return "NoConnectionError";
        } else if (error instanceof AuthFailureError) {
            return "AuthFailureError";
            // AuthFailureError
        } else if (error instanceof ServerError) {
            return "ServerError";
            // Error indicating that there was a server side error
        } else if (error instanceof NetworkError) {
            return "NetworkError";
            // Error indicating that there was a network error
        } else if (error instanceof ParseError) {
            return "ParseError";
            // Error indicating that there was an error parsing a response
        }
        return "unknown";
    }

    public void sendErrorLog(final String error) {
        this.sendLog(error, 0);
    }

    /**
     * count only appears in the logged JSON; the retry decision uses the static retryCount
     * instead.
     */
    private void sendLog(final String error, final int count) {

        final HashMap<String, String> params = new HashMap<>();
        JSONObject data = new JSONObject();
        try {

            PushConfig pushConfig = PushManager.getInstance().getPushConfigInfo(appContext);

            long now = System.currentTimeMillis();
            final Date date = new Date(now);

            // The pattern is applied with the device's default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");

            data.put("lib-version", "5.1.2.8, (2023.08.23)");
            data.put("deviceid", PushSettings.getDeviceId(appContext));
            data.put("cuid", PushManager.getInstance().getPushCuid(appContext));
            data.put("psid", PushManager.getInstance().getPushPsid(appContext));

            data.put("pushtype", pushConfig.getPushType());
            data.put("policy", pushConfig.getServerPolicy());

            data.put("model", Build.MODEL);
            data.put("OS-version", Build.VERSION.SDK_INT);

            data.put("time", format.format(date).toString());

            data.put("retry count :", "" + count);

            // String concatenation turns a null error into the text "null" instead of failing.
            data.put("error", "" + error);

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            try {
                // Runs in finally, so after a JSONException the fields added before it are still
                // sent; toString(1) indents by one space, and if serializing fails the log field
                // is left out of params.
                params.put("log", data.toString(1));
            } catch (Exception e) {
            }


            // An empty or missing setting means nothing is sent; the value is joined directly to
            // putAppLog.ctl, so it must end with its own separator.
            String serverUrl = PushSettings.getStringFromStorage("LOG_SERVER_URL", appContext, "");

            if(!TextUtils.isEmpty(serverUrl)) {


                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // Success or a spent budget resets the counter; otherwise wait 200 ms and
                        // resend. Trace: failures at counts 0 and 1 trigger sends with counts 1
                        // and 2, and a third failure sees 2 >= 2 and stops.
                        if(result || retryCount >= maxRetries) {
                            retryCount = 0;
                        } else {
                            try {
                                Thread.sleep(200);

                            } catch(InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            retryCount++;

                            sendLog(error, retryCount);
                        }
                    }

                    // The response body and error name are not used for log posts.
                    @Override
                    public void onResultObject(String result) {
                    }
                };

                requestPOST(serverUrl + "putAppLog.ctl", params, callback);
            }
        }
    }
}
