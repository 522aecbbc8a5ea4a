package app.weather2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Entry shown at position 0 of a location list; currWidgetYn is compared with "Y" ignoring case.
 */
public class WidgetBookmark implements Serializable {
    private static final String TAG = WidgetBookmark.class.getSimpleName();
    @SerializedName("fullName")
    public String fullName; // 풀네임
    @SerializedName("locCd")
    public String locCd; // 날씨 위치코드
    @SerializedName("currWidgetYn")
    public String currWidgetYn; // 현재 위젯에서 사용하고 있는 위치는 Y 아니면 N
}
