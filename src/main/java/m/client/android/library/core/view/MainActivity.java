/*
 * Builds a screen that holds one web view. onCreate turns on JavaScript, DOM storage and file
 * access, routes page events to the ext class, registers that class as the page's bridge and tells
 * each configured plugin the screen exists, then loads the target page. Calls to the ext class and
 * plugins go by class and method name through invoke, and any failure becomes a logged null that
 * callers treat as no answer. Answers and errors of data requests come back as calls to a page
 * function.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import b4.PluginManager;

import d4.ErrorInfo;

import k4.Logger2;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.control.WebNativeInterface;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ClassManager;

import org.json.JSONObject;

import y3.AppConfig;
import y3.DataRequestListener;
import y3.ParamMap;

/**
 * The web screen: an MPWebView that loads TARGET_URL and carries the native bridge, whose page
 * and activity events go on to the ext bridge class and the plugins.
 */
public class MainActivity extends AbstractActivity {
    private static final String TAG = "MainActivity";
    /** Name of the bridge object on the page's window. */
    public static final String BRIDGE_NAME = "WNInterface";

    /**
     * Null until onCreate; getWebView and getCurrentMPWebView return this same object.
     */
    protected MPWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new MPWebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MainActivity.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.this.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URL_LOADING_RETURN_STATUS_TRUE stops the web view from loading the URL;
                // FALSE, NONE and a null from a failed call all let it load.
                Object status = invokeExt("extendShouldOverrideUrlLoading", new Class[] { WebView.class, String.class }, view, url);
                return status != null && (Integer) status == WebNativeInterface.URL_LOADING_RETURN_STATUS_TRUE;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Only a Boolean TRUE from the ext class claims the key; anything else, null
                // included, leaves the key to the web view.
                return Boolean.TRUE.equals(invokeExt("extendShouldOverrideKeyEvent", new Class[] { WebView.class, KeyEvent.class }, view, event));
            }
        });
        setContentView(webView);

        try {
            // The ext class is created with the same (AbstractActivity, WebView) pair that
            // InterfaceJavascript declares; if the class is missing or its constructor fails, the
            // error is logged and the page loads without a bridge.
            Object bridge = Class.forName(AppConfig.getInstance().g_strExtWNIClassPackageName)
                    .getConstructor(AbstractActivity.class, WebView.class).newInstance(this, webView);
            // Registered before loadUrl below, because a web view exposes an added object only to
            // pages loaded after the call.
            webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        } catch (Exception e) {
            Logger2.printTrace(e);
        }

        // Each plugin class named in AppConfig gets onPluginCreate(Activity) by reflection; a
        // plugin without that method only logs an error.
        for (String plugin : AppConfig.getInstance().g_strPluginWNIClassPackageName) {
            invoke(plugin, "onPluginCreate", new Class[] { Activity.class }, this);
        }

        // TARGET_URL comes from the screen's params and must be a String, or the cast throws.
        webView.loadUrl((String) params.getParam("TARGET_URL"));
    }

    public WebView getWebView() {
        return webView;
    }

    public MPWebView getCurrentMPWebView() {
        return webView;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        invokeExt("onExtendPageStarted", new Class[] { WebView.class, String.class, Bitmap.class }, view, url, favicon);
    }

    public void onPageFinished(WebView view, String url) {
        invokeExt("onExtendPageFinished", new Class[] { WebView.class, String.class }, view, url);
    }

    /**
     * The result goes on to the plugin that started the screen, then to the ext class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PluginInterface plugin = PluginManager.getInstance().getPlugin();
        String targetPlugin = PluginManager.getInstance().getTargetPlugin();
        // A live plugin instance from PluginManager takes precedence over the target plugin's
        // class name, and only one of the two gets the result; the ext class always gets it too,
        // after them.
        if (plugin != null) {
            plugin.onPluginActivityResult(requestCode, resultCode, data);
        } else if (targetPlugin != null) {
            invoke(targetPlugin, "onPluginActivityResult", new Class[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
        }
        invokeExt("onExtendActivityResult", new Class[] { Integer.class, Integer.class, Intent.class }, requestCode, resultCode, data);
    }

    /**
     * Request 999 is the permission check of a bridge call, which waits for this answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 999 && permissionCallback != null) {
            // Starts true only for a non-empty result, so an empty grantResults, as from an
            // interrupted request, counts as denied. A single denied entry also denies: {GRANTED,
            // DENIED} gives permissionDenied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                permissionCallback.permissionGranted();
            } else {
                permissionCallback.permissionDenied();
            }
        }
    }

    private Object invokeExt(String method, Class[] types, Object... args) {
        return invoke(AppConfig.getInstance().g_strExtWNIClassPackageName, method, types, args);
    }

    private Object invoke(String className, String method, Class[] types, Object... args) {
        try {
            // Hands ClassManager the method's types and arguments, plus the (AbstractActivity,
            // WebView) types with this screen and its web view, the same pair the ext bridge
            // constructor takes.
            return ClassManager.getInstance().invoke(className, method, types, args,
                    new Class[] { AbstractActivity.class, WebView.class }, new Object[] { this, webView });
        } catch (Exception e) {
            // Every exception, including a missing class or method, ends here and comes back as
            // null.
            Logger2.e(TAG, className + "." + method + ": " + e);
            return null;
        }
    }

    @Override
    public void requestData(String trCode, String sendData, DataRequestListener listener, ErrorInfo options) {
        AppConfig.getInstance().requestDataUsingNetworkInfo(trCode, sendData, listener, this, options);
    }

    /**
     * Hands the server's answer to the page's callback.
     */
    @Override
    public void responseData(int requestId, String trCode, final String callback, final String data, ErrorInfo options) {
        // Posted to the UI thread because WebView methods must be called there; data is pasted in
        // unquoted, so it has to be a JavaScript expression such as JSON text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + callback + "(" + data + ")");
            }
        });
    }

    @Override
    public void handlingError(String callback, String trCode, String errCode, String errMsg, ErrorInfo options) {
        // The page's callback receives one object with trcode, code and message; org.json drops
        // any key whose value is null.
        JSONObject error = new JSONObject();
        try {
            error.put("trcode", trCode);
            error.put("code", errCode);
            error.put("message", errMsg);
        } catch (Exception e) {
            Logger2.printTrace(e);
        }
        webView.loadUrl("javascript:" + callback + "(" + error + ")");
    }

    @Override
    public void onRestoreActivity(ParamMap params) {
    }

    @Override
    public void onApplicationWillTerminate() {
    }

    @Override
    public void onFinishedCaptureView() {
    }
}
