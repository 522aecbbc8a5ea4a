/*
 * Per-widget settings tied to appWidgetId: a background type from the three BG_TYPE constants, an
 * opacity percent and the location the widget shows. A new config starts black at 30 percent
 * opacity with a default WidgetLocationInfo.
 */
package app.weather2;

import java.io.Serializable;

public class WidgetConfig implements Serializable {
    private static final String TAG = WidgetConfig.class.getSimpleName();
    public static final int BG_TYPE_BLACK = 0;
    public static final int BG_TYPE_WHITE = 1;
    public static final int BG_TYPE_SYSTEM_DARK_MODE = 2;
    public int appWidgetId;
    public int bgType;
    public int alphaPercent;
    public WidgetLocationInfo widgetLocationInfo;

    public WidgetConfig(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        this.bgType = BG_TYPE_BLACK;
        this.alphaPercent = 30;
        this.widgetLocationInfo = new WidgetLocationInfo();
    }

    @Override
    public String toString() {
        // Starts with Object's identity string, then prints one bracketed field per line. The
        // nested location info prints through its own toString.
        StringBuilder stringBuilder = new StringBuilder(super.toString())
                .append("\n")
                .append("[appWidgetId = " + appWidgetId + "]\n")
                .append("[bgType = " + bgType + "] // 0:black, 1:white, 2:dark mode\n")
                .append("[alphaPercent = " + alphaPercent + "]\n")
                .append("[widgetLocationInfo = " + widgetLocationInfo + "]\n")
                ;
        return stringBuilder.toString();
    }
}
