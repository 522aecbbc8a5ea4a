/*
 * Describes the location a widget shows weather for, as coordinates and a weather location code.
 * isFixedLocation records whether the user pinned the location. It is Serializable so it can
 * travel inside WidgetConfig.
 */
package app.weather2;

import java.io.Serializable;

public class WidgetLocationInfo implements Serializable {
    private static final String TAG = WidgetLocationInfo.class.getSimpleName();
    public boolean isFixedLocation; // 사용자 위젯 위치가 고정이면 true
    public String locCode;
    public double latitude;
    public double longitude;

    public WidgetLocationInfo() {
        // Defaults to zero latitude and longitude, a preset location code and a location that is
        // not fixed.
        this(0.0, 0.0, "1159067000", false);
    }

    public WidgetLocationInfo(double latitude, double longitude, String locCode, boolean isFixedLocation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locCode = locCode;
        this.isFixedLocation = isFixedLocation;
    }

    @Override
    public String toString() {
        // Prints each field on its own bracketed line after Object's identity string.
        StringBuilder stringBuilder = new StringBuilder(super.toString())
                .append("\n")
                .append("[isFixedLocation = " + isFixedLocation + "]\n")
                .append("[locCode = " + locCode + "]\n")
                .append("[latitude = " + latitude + "]\n")
                .append("[longitude = " + longitude + "]\n")
                ;
        return stringBuilder.toString();
    }
}
