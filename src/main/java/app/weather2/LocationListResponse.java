/*
 * Wraps a location-list reply and exposes it as rows for a picker. Row 0 is the widget bookmark
 * when one is present, and the list entries follow it. getCount, getName(position) and
 * getSelectedLocCode(position) share that indexing. The no-argument selection getters first check
 * for a bookmark flagged Y, then scan the list for the first item flagged Y.
 */
package app.weather2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LocationListResponse implements Serializable {
    private static final String TAG = LocationListResponse.class.getSimpleName();
    @SerializedName("result_cd")
    public String result_cd;
    @SerializedName("result_msg")
    public String result_msg;
    @SerializedName("list")
    public ArrayList<LocationItem> list;
    @SerializedName("widgetBookmark")
    public WidgetBookmark widgetBookmark;

    public LocationListResponse() { }
    /**
     * Copies field references, so the new instance shares the same list and bookmark objects as
     * orig.
     */
    public LocationListResponse(LocationListResponse orig) {
        this.result_cd = orig.result_cd;
        this.result_msg = orig.result_msg;
        this.list = orig.list;
        this.widgetBookmark = orig.widgetBookmark;
    }

    // Position 0 is the bookmark entry when one exists; list items follow it
    public boolean isBookmarkPosition(int position) {
        return 0 == position && null != widgetBookmark;
    }

    public int getCount() {
        int count = 0;

        // Only a result_cd of "0000" (any case) yields rows. Any other code, or null, gives a
        // count of zero even when list and bookmark are filled. Example: "0000" with a bookmark
        // and three list items gives 4.
        if ("0000".equalsIgnoreCase(result_cd)) {
            if (null != widgetBookmark)
                count += 1;

            if (null != list)
                count += list.size();
        }
        return count;
    }

    public String getName(int position) {
        String name = "";

        if (isBookmarkPosition(position))
            name = widgetBookmark.fullName;
        else if (null != list) {
            // Subtracts one to skip the bookmark row at position 0, so position 1 reads list index
            // 0. Without a bookmark the position is the list index.
            name = list.get(null != widgetBookmark ? position - 1 : position).getName();
        }

        return name;
    }

    /**
     * Returns the bookmark's code when its currWidgetYn is Y. Otherwise it returns the code of the
     * first list item with widgetYn Y, and an empty string when neither matches.
     */
    public String getSelectedLocCode() {
        if (null != widgetBookmark && "Y".equalsIgnoreCase(widgetBookmark.currWidgetYn))
            return widgetBookmark.locCd;

        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                LocationItem item = list.get(i);
                if ("Y".equalsIgnoreCase(item.widgetYn)) {
                    return item.loc_cd;
                }
            }
        }

        return "";
    }

    public String getSelectedLocCode(int position) {
        String locCode = "";

        if (isBookmarkPosition(position))
            locCode = widgetBookmark.locCd;
        else if (null != list) {
            // Uses the same offset as getName: with a bookmark present, position 2 reads list
            // index 1.
            locCode = list.get(null != widgetBookmark ? position - 1 : position).getLocCd();
        }

        return locCode;
    }

    /**
     * Follows the same search order as getSelectedLocCode but returns a display name, so a
     * matching list item yields name2 when it is set.
     */
    public String getSelectedName() {
        if (null != widgetBookmark && "Y".equalsIgnoreCase(widgetBookmark.currWidgetYn))
            return widgetBookmark.fullName;

        if (null != list) {
            for (int i = 0; i < list.size(); i++) {
                LocationItem item = list.get(i);
                if ("Y".equalsIgnoreCase(item.widgetYn)) {
                    return item.getName();
                }
            }
        }

        return "";
    }

    /**
     * True when there is no bookmark or its flag is not Y, which is the same case in which the
     * selection getters skip the bookmark.
     */
    public boolean isFixedLocation() {
        return null == widgetBookmark || !"Y".equalsIgnoreCase(widgetBookmark.currWidgetYn);
    }
}
