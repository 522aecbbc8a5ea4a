/*
 * Holds static final int resource ids for the CardView styles, including the dark, light and base
 * variants.
 */
package app.res.cardview;

/**
 * CardView style resource ids.
 */

public final class CardViewStyle {
    public static final int CardView = 0x7f1000a2;
    public static final int CardView_Dark = 0x7f1000a3;
    public static final int CardView_Light = 0x7f1000a4;
    public static final int Base_CardView = 0x7f10000a;
}
