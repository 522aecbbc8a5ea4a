/*
 * Gives the in-memory "payload" variable to every configured plugin class, with the top
 * MainActivity and its WebView. Nothing happens when another screen is on top.
 */
package kr.go.jalbenia.weatherapp.push;

import android.app.Activity;
import android.webkit.WebView;

import b4.ActivityStack;

import k4.ActivityUtils;
import k4.Logger2;

import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import y3.AppConfig;

/**
 * Hands a held push payload to the page through the push plugin's fireNotification, which also
 * clears it.
 */
public class PushMessageManager {
    public static void callback() {
        Activity top = ActivityStack.getInstance().getTopActivity();
        if (!(top instanceof MainActivity)) return;
        WebView webView = ((MainActivity) top).getWebView();
        // Read from memory only, not from storage, so it may be null.
        String payload = ActivityUtils.getVariable("payload");
        for (String plugin : AppConfig.getInstance().g_strPluginWNIClassPackageName) {
            try {
                // Each plugin is invoked through reflection. One array pair describes
                // fireNotification(String) with the payload; the other carries the screen and its
                // WebView.
                ClassManager.getInstance().invoke(plugin, "fireNotification", new Class[] { String.class }, new Object[] { payload },
                        new Class[] { AbstractActivity.class, WebView.class }, new Object[] { top, webView });
            } catch (Exception e) {
                // A failing plugin is logged and the rest are still tried.
                Logger2.e("PushMessageManager", plugin + ": " + e);
            }
        }
    }
}
