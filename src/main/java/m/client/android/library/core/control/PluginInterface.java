/*
 * Base for plugins bound to an AbstractActivity and its WebView, with shared status and callback
 * key constants and a map for callback names. Results are returned by calling a page function
 * through a javascript: URL loaded on the UI thread. Subclasses implement onPluginCreate and the
 * String result hook, while the Intent result hook does nothing unless overridden.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface extends PluginBase {


    public PluginInterface(AbstractActivity activity, WebView webview) {
        super(activity, webview);


    }

    protected final String KEY_PROCESSING_STATUS = "status";
    protected final String KEY_PROCESSING_MESSAGE = "message";
    protected final String KEY_CALLBACK_STATUS = "result";
    protected final String KEY_CALLBACK_MESSAGE = "message";
    protected final String KEY_CALLBACK_RESULT = "result";

    protected final String CALLBACK_SUCCESS = "SUCCESS";
    protected final String CALLBACK_ERROR = "FAIL";

    protected final String PROCESSING_PROSSING = "PROCESSING";
    protected final String PROCESSING_FAIL = "FAIL";
    protected final String PROCESSING_SUCCESS = "SUCCESS";


    protected HashMap<String, String> mCallBackHashMap = new HashMap<String, String>();

    public abstract void onPluginActivityResult(int requestCode, int resultCode, String data);

    /**
     * jscript is inserted as is, so it must already be script text. Example: cbFuncName cb with
     * jscript {"result":"SUCCESS"} loads javascript:cb({"result":"SUCCESS"}).
     */
    protected void onResultToWeb(final String cbFuncName, final String jscript) {
        final StringBuffer script = new StringBuffer();
        script.append("javascript:").append(cbFuncName).append("(").append(jscript).append(")");


        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(script.toString());
            }
        });
    }

    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void onPluginCreate(Activity activity);


}
