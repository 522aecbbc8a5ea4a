/*
 * Sends the outcome of a social login back to the page by calling a page function, named at
 * construction, with 'SUCCESS' and a quoted token, or with 'FAIL' and a {code, message} object.
 * Both paths end in runScript. It finds the top screen through ActivityStack and loads the
 * javascript: URL into that screen's web view on its UI thread.
 */
package login;

import android.app.Activity;

import b4.ActivityStack;

import k4.Logger2;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a social login to the page, on the web view of the top screen:
 * <pre>
 * javascript:callbackName('SUCCESS', "token");
 * javascript:callbackName('FAIL', {"code":1,"message":"..."});
 * </pre>
 */
public class JsCallback {
    private static final String TAG = "JsCallback";

    /** fail codes of the login helpers: the user backed out, or the service refused */
    public static final int CODE_CANCELED = 1;
    public static final int CODE_ERROR = 2;

    /**
     * Name of a global function on the page; it is pasted into the script unquoted, and a null
     * name turns every answer into a logged no-op.
     */
    private final String callbackName;

    public JsCallback(String callbackName) {
        this.callbackName = callbackName;
    }

    public void success(String token) {
        runScript("javascript:" + callbackName + "('SUCCESS', " + JSONObject.quote(token) + ");");
    }

    public void fail(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            // A null message becomes an empty string, so the page always finds a message key.
            error.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        runScript("javascript:" + callbackName + "('FAIL', " + error + ");");
    }

    private void runScript(final String script) {
        Logger2.i(TAG, "runScript = " + script);

        Activity top = ActivityStack.getInstance().getTopActivity();
        // A top screen that is not a MainActivity, including none at all, drops the answer after
        // logging it.
        if (callbackName == null || !(top instanceof MainActivity)) {
            Logger2.e(TAG, "no callback name or no web screen on top: " + top);
            return;
        }

        final MainActivity activity = (MainActivity) top;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.getWebView() != null) {
                    activity.getWebView().loadUrl(script);
                }
            }
        });
    }
}
