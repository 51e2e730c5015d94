package cn.ixvemex.touhou_little_maid_personality.emotion.client.bond;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A fixed list area of the bond page: rows start rowStartY below the panel top and follow each other every
 * rowSpacing pixels; only rows that fit wholly inside the panel are shown, and drawing is clipped to the panel.
 */
public final class BondListPanel {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int rowStartY;
    private final int rowHeight;
    private final int rowSpacing;

    public BondListPanel(int x, int y, int width, int height, int rowStartY, int rowHeight, int rowSpacing) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rowStartY = rowStartY;
        this.rowHeight = rowHeight;
        this.rowSpacing = rowSpacing;
    }

    /** Runs the row drawing with everything outside the panel cut off. */
    public void renderViewport(GuiGraphics graphics, Runnable rows) {
        // The clip must always be undone, so the finally block runs it even if a row throws;
        // otherwise later drawing would stay cut to this panel.
        graphics.m_280588_(x, y, x + width, y + height);
        try {
            rows.run();
        } finally {
            graphics.m_280618_();
        }
    }

    /** How many rows fit wholly between the first row's top and the panel bottom. */
    public int getVisibleRowCount() {
        // Example: height 100, rowStartY 10, rowHeight 20, rowSpacing 24 gives room 70, 70 / 24 =
        // 2, so 3 rows with tops 10, 34 and 58; a fourth at 82 would end at 102. rowSpacing must
        // be positive.
        int room = height - rowStartY - rowHeight;
        return room < 0 ? 0 : room / rowSpacing + 1;
    }

    /**
     * The row is not range-checked, so larger indices give tops below the panel.
     */
    public int getRowTop(int row) {
        return y + rowStartY + row * rowSpacing;
    }

    /** The shown row under the mouse among the first rowCount rows, or -1 over a gap, outside them or the panel. */
    public int getRowIndexAt(double mouseX, double mouseY, int rowCount) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        double offset = mouseY - getRowTop(0);
        // Needed because the int cast truncates toward zero: a small negative offset would
        // otherwise become row 0.
        if (offset < 0) {
            return -1;
        }
        int row = (int) (offset / rowSpacing);
        // The second test rejects the gap between rows. Example: spacing 24 and height 20 put
        // offset 45 in row 1, but 45 - 24 = 21 is not below 20, so the result is -1.
        if (row >= Math.min(rowCount, getVisibleRowCount()) || offset - row * rowSpacing >= rowHeight) {
            return -1;
        }
        return row;
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
