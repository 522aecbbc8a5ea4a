/*
 * Declares the hooks that MainActivity passes on to the configured ext class. MainActivity calls
 * them by name through ClassManager with exact parameter types, so overrides must keep these
 * signatures. It creates the class through the (AbstractActivity, WebView) constructor and
 * registers it on the page.
 */
package m.client.android.library.core.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;

import m.client.android.library.core.control.WebNativeInterface;
import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the app's ext bridge class, with the screen hooks that MainActivity hands on to it.
 */
public abstract class InterfaceJavascript extends WebNativeInterface {
    public InterfaceJavascript(AbstractActivity activity, WebView webView) {
        super(activity, webView);
    }

    /**
     * The parameters are boxed Integer because MainActivity looks the method up with
     * Integer.class.
     */
    public abstract void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data);

    public abstract void onExtendPageStarted(WebView view, String url, Bitmap favicon);

    public abstract void onExtendPageFinished(WebView view, String url);

    /**
     * Returns one of URL_LOADING_RETURN_STATUS_TRUE, _FALSE or _NONE (let the core decide).
     */
    public abstract int extendShouldOverrideUrlLoading(WebView view, String url);

    public abstract boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event);
}
