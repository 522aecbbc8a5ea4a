/*
 * Gives a plugin class the (AbstractActivity, WebView) constructor of WebNativeInterface, tying it
 * to one screen and its web view.
 */
package m.client.android.library.core.control;

import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the plugin bridge classes: a bridge object bound to its screen and web view.
 */
public abstract class PluginBase extends WebNativeInterface {
    public PluginBase(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }
}
