/*
 * Gson-mapped location entry from the location list. It carries a full name, a sub-area name,
 * location codes for each service and a Y/N flag saying whether the widget uses it.
 */
package app.weather2;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationItem implements Serializable {
    private static final String TAG = LocationItem.class.getSimpleName();
    @SerializedName("name")
    public String name; // 풀네임
    @SerializedName("name2")
    public String name2; // 읍면동
    @SerializedName("type")
    public String type;
    @SerializedName("loc_cd")
    public String loc_cd; // 날씨 위치코드
    @SerializedName("area_cd")
    public String area_cd; // 지진해일 위치코드
    @SerializedName("road_cd")
    public String road_cd; // 도로정보 위치코드
    @SerializedName("widgetYn")
    public String widgetYn; // 현재 위젯에서 사용하고 있는 위치는 Y 아니면 N

    public String getName() {
        // Prefers name2 and falls back to name when name2 is null or empty, so an entry with only
        // a full name still shows text.
        return TextUtils.isEmpty(name2) ? name : name2;
    }

    public String getLocCd() {
        return loc_cd;
    }
}
