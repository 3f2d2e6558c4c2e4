/*
 * Holds two attribute id arrays, each preceded by index constants that give an attribute's
 * position within that array, so lookups read by index rather than by searching.
 */
package app.share;

// Styleable attribute id arrays and the indices into them.
public final class AttrIds {

    public static final int MAX_HEIGHT_INDEX = 0;
    public static final int MAX_WIDTH_INDEX = 1;

    public static final int[] MAX_SIZE_ATTRS = {
            2130969172,
            2130969177
    };

    public static final int TOP_INDEX = 0;
    public static final int BOTTOM_INDEX = 1;
    public static final int CENTER_INDEX = 2;

    public static final int[] SHAPE_ATTRS = {
            16842931,
            2130968673,
            2130969324
    };

}
