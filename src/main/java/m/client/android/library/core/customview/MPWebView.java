/*
 * Adds only WebView's code and XML constructors; MainActivity creates one with the code
 * constructor and sets it up itself.
 */
package m.client.android.library.core.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows a page of the app and carries its native bridge.
 */
public class MPWebView extends WebView {
    public MPWebView(Context context) {
        super(context);
    }

    public MPWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
