/*
 * Holds static final int resource ids for the RecyclerView fast scroll dimensions and the item
 * touch helper limits.
 */
package app.res.recyclerview;

/**
 * RecyclerView dimension resource ids.
 */

public final class RecyclerViewDimen {
    public static final int fastscroll_default_thickness = 0x7f070073;
    public static final int fastscroll_margin = 0x7f070074;
    public static final int fastscroll_minimum_range = 0x7f070075;

    /**
     * The item touch helper ids form a second run, apart from the fast scroll ones.
     */
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f07007d;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f07007e;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f07007f;
}
