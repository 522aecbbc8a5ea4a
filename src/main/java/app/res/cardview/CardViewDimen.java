/*
 * Holds static final int resource ids for the CardView background and shadow colors.
 */
package app.res.cardview;

/**
 * CardView color resource ids.
 */

public final class CardViewDimen {
    public static final int cardview_dark_background = 0x7f06002f;
    public static final int cardview_light_background = 0x7f060030;

    public static final int cardview_shadow_start_color = 0x7f060032;
    public static final int cardview_shadow_end_color = 0x7f060031;
}
