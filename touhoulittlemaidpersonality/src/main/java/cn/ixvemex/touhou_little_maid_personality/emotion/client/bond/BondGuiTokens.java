package cn.ixvemex.touhou_little_maid_personality.emotion.client.bond;

import net.minecraft.client.gui.GuiGraphics;

/** Shared frame colours and drawing of the bond page. */
public final class BondGuiTokens {
    /** Dark outer edge and warm inner highlight, from the page's brown and gold palette. */
    private static final int FRAME_OUTER = 0xFF3A2416;
    private static final int FRAME_INNER = 0x88D8A45E;

    private BondGuiTokens() {
    }

    /** Fills the box and draws a 1 pixel dark edge with a 1 pixel highlight just inside it. */
    public static void drawFramedPanel(GuiGraphics graphics, int left, int top, int right, int bottom, int fill) {
        // Fill first, then the edges, so the frame is drawn over the fill.
        graphics.m_280509_(left, top, right, bottom, fill);
        drawEdge(graphics, left, top, right, bottom, FRAME_OUTER);
        // Inset by one pixel so the highlight sits inside the dark edge; boxes narrower or shorter
        // than 4 pixels get overlapping edges.
        drawEdge(graphics, left + 1, top + 1, right - 1, bottom - 1, FRAME_INNER);
    }

    private static void drawEdge(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        // Side strips run from top + 1 to bottom - 1 so the corners, already covered by the top
        // and bottom strips, are not painted twice; with the semi-transparent FRAME_INNER a double
        // paint would darken them.
        graphics.m_280509_(left, top + 1, left + 1, bottom - 1, color);
        graphics.m_280509_(right - 1, top + 1, right, bottom - 1, color);
    }
}
