/*
 * Computes the edges of one stat row from its outer box: a 30-pixel value column on the right,
 * with the label and the bar sharing the rest; rowBottom is inclusive (rowTop + rowHeight - 1).
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client.bond;

/**
 * Column positions for one stat row: label and bar on the left, value column on the right.
 */
public record BondStatRowLayout(int rowLeft, int rowTop, int rowRight, int rowBottom, int textLeft, int textRight,
        int barLeft, int barRight, int valueRight) {
    private static final int VALUE_COLUMN_WIDTH = 30;

    public static BondStatRowLayout create(
            int rowLeft, int rowTop, int rowRight, int rowHeight) {
        int rowBottom = rowTop + rowHeight - 1;
        int valueRight = rowRight - 4;
        int textLeft = rowLeft + 4;
        // textRight stays 36 pixels (the value column plus a 6-pixel gap) left of valueRight but
        // never left of textLeft; e.g. rowLeft 0 and rowRight 158 give valueRight 154, textLeft 4,
        // textRight 118, and barRight 118, since barRight only has to be at least 8 past barLeft.
        int textRight = Math.max(textLeft, valueRight - VALUE_COLUMN_WIDTH - 6);
        int barLeft = textLeft;
        int barRight = Math.max(barLeft + 8, textRight);
        return new BondStatRowLayout(rowLeft, rowTop, rowRight, rowBottom, textLeft, textRight,
                barLeft, barRight, valueRight);
    }
}
