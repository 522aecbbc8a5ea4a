/*
 * Static helpers for debugging and for widget settings screens: an intent dump to the log, an
 * opacity conversion, a radio group switch, and a lookup of a widget preview drawable by the
 * provider's class name.
 */
package debug;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Logs intents, plus small helpers of the widget screens.
 */
public class IntentDebugger {

    private static final String PROVIDER_PREFIX = "WidgetProvider_";

    public static void debugIntent(String tag, Intent intent) {
        // A null intent and an intent without extras are each logged as one line, so the dump
        // never throws on them.
        if (intent == null) {
            Log.d(tag, "intent = null");
            return;
        }
        Log.d(tag, "intent.action = " + intent.getAction());
        Log.d(tag, "intent.data = " + intent.getData());

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(tag, "intent.extras = null");
            return;
        }
        for (String key : extras.keySet()) {
            // Bundle.get returns any extra type, and string concatenation prints it through its
            // toString.
            Log.d(tag, "intent.extras[" + key + "] = " + extras.get(key));
        }
    }

    /**
     * Opacity percent 0..100 to an alpha value 0..255.
     */
    public static int convertAlphaPercentToHex(int opacityPercent) {
        // The integer product is divided as a float and rounded. 50 gives 12750 / 100f = 127.5,
        // rounded to 128; 100 gives 255. Values outside 0..100 are not clamped, so 120 gives 306.
        return Math.round(opacityPercent * 255 / 100f);
    }

    public static void setRadioGroupEnabled(RadioGroup radioGroup, boolean enabled) {
        // Disabling the group does not disable its buttons, so each direct child is set too.
        radioGroup.setEnabled(enabled);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * Preview picture for the widget's size and bgType (0 black, 1 white, 2 dark mode), named
     * widget_preview_<size>_<black|white|dark>. The size comes from the provider class name
     * (WidgetProvider_4x2_2 gives 4x2_2); 4x2 when the widget is unknown. 0 when no such drawable.
     */
    public static int getPreviewImageResId(Context context, int appWidgetId, int bgType) {
        String size = "4x2";
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        if (info != null && info.provider != null) {
            String className = info.provider.getClassName();
            // lastIndexOf also finds the prefix after a package path. A class name without the
            // prefix keeps the default size "4x2".
            int index = className.lastIndexOf(PROVIDER_PREFIX);
            if (index >= 0) {
                // Lowercased to match resource names. WidgetProvider_4x2_2 with bgType 2 gives
                // widget_preview_4x2_2_dark.
                size = className.substring(index + PROVIDER_PREFIX.length()).toLowerCase();
            }
        }

        String style = "black";
        // Any bgType other than 1 or 2 falls back to black.
        if (bgType == 1) {
            style = "white";
        } else if (bgType == 2) {
            style = "dark";
        }
        return context.getResources().getIdentifier("widget_preview_" + size + "_" + style, "drawable", context.getPackageName());
    }
}
