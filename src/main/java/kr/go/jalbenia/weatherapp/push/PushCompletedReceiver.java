/*
 * Receives the push engine's completion broadcasts and calls the current page's JavaScript
 * callback with the result. It acts only when PushManager holds a callback name and the top screen
 * is a MainActivity. Otherwise the result is only logged.
 */
package kr.go.jalbenia.weatherapp.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.push3.PushManager;

import b4.ActivityStack;

import k4.Logger2;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

/**
 * Hands the push engine's "<pkg>.ACTION_COMPLETED" results to the page, through the callback the
 * page gave with its last push call: callback({"API_TYPE", "BUNDLE", "RESULT"}).
 */
public class PushCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "PushCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String callback = PushManager.getInstance().getCurrentCallback(context);
        Activity top = ActivityStack.getInstance().getTopActivity();
        // An empty callback name, no screen, or a screen other than MainActivity means there is no
        // page to answer.
        if (TextUtils.isEmpty(callback) || !(top instanceof MainActivity)) {
            Logger2.i(TAG, "no page callback for " + intent.getStringExtra("BUNDLE"));
            return;
        }

        final JSONObject answer = new JSONObject();
        try {
            for (String key : new String[] { "API_TYPE", "BUNDLE", "RESULT" }) {
                // Putting a null value removes the key, so an extra missing from the intent is
                // left out of the object.
                answer.put(key, intent.getStringExtra(key));
            }
        } catch (Exception e) {
            Logger2.printTrace(e);
        }
        final MainActivity page = (MainActivity) top;
        page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView calls belong on the UI thread. With callback "onPush" this loads
                // javascript:onPush({"API_TYPE":...}), the JSON text serving as a JavaScript
                // object literal.
                page.getWebView().loadUrl("javascript:" + callback + "(" + answer + ")");
            }
        });
    }
}
