/*
 * Holds the resource ids of CardView attributes as static final int constants, so code can refer
 * to them by name.
 */
package app.res.cardview;

/**
 * CardView attribute resource ids.
 */

public final class CardViewAttr {
    public static final int cardBackgroundColor = 0x7f040048;
    public static final int cardCornerRadius = 0x7f040049;
    public static final int cardElevation = 0x7f04004a;
    public static final int cardMaxElevation = 0x7f04004b;
    public static final int cardPreventCornerOverlap = 0x7f04004c;
    public static final int cardUseCompatPadding = 0x7f04004d;
    public static final int cardViewStyle = 0x7f04004e;
    /**
     * The contentPadding ids start a separate run from the card ids above, so the values do not
     * form one contiguous block.
     */
    public static final int contentPadding = 0x7f040076;
    public static final int contentPaddingBottom = 0x7f040077;
    public static final int contentPaddingLeft = 0x7f040078;
    public static final int contentPaddingRight = 0x7f040079;
    public static final int contentPaddingTop = 0x7f04007a;
}
