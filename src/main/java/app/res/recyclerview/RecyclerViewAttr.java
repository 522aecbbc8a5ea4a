/*
 * Holds static final int resource ids for RecyclerView attributes such as the fast scroll
 * drawables, layout manager and span count.
 */
package app.res.recyclerview;

/**
 * RecyclerView attribute resource ids.
 */

public final class RecyclerViewAttr {
    public static final int fastScrollEnabled = 0x7f040098;
    public static final int fastScrollHorizontalThumbDrawable = 0x7f040099;
    public static final int fastScrollHorizontalTrackDrawable = 0x7f04009a;
    public static final int fastScrollVerticalThumbDrawable = 0x7f04009b;
    public static final int fastScrollVerticalTrackDrawable = 0x7f04009c;
    /**
     * From layoutManager on the ids are not consecutive, so no value can be derived from its
     * neighbour.
     */
    public static final int layoutManager = 0x7f0400bf;
    public static final int recyclerViewStyle = 0x7f0400f6;
    public static final int reverseLayout = 0x7f0400f7;
    public static final int spanCount = 0x7f040105;
    public static final int stackFromEnd = 0x7f04010b;
}
