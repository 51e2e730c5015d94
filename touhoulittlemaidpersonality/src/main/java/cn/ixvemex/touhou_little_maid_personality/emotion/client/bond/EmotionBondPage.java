/*
 * Draws the bond stats as rows inside a BondListPanel viewport and builds the tooltip for the row
 * under the mouse. Both render and getTooltip read the latest StatsReply from EmotionStateCache by
 * entity id on every call, so the page keeps no stats of its own; a null reply shows placeholders
 * or a loading line. A stat index selects the matching entry in LABEL_KEYS and COLORS, and the
 * value and cap in the reply, so those must stay aligned.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client.bond;

import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.EmotionStateCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

public final class EmotionBondPage {
    /**
     * Row count comes from the label table, so the number of rows follows LABEL_KEYS.
     */
    private static final int STAT_COUNT = EmotionStateCache.LABEL_KEYS.length;

    private final BondListPanel listPanel;
    private final int rowHeight;
    private final int panelX;
    private final int panelWidth;
    private final int entityId;

    public EmotionBondPage(int entityId, int panelX, int panelY,
                           int panelWidth, int panelHeight,
                           int rowStartY, int rowHeight, int rowSpacing) {
        this.entityId = entityId;
        this.listPanel = new BondListPanel(panelX, panelY, panelWidth, panelHeight,
                rowStartY, rowHeight, rowSpacing);
        this.rowHeight = rowHeight;
        this.panelX = panelX;
        this.panelWidth = panelWidth;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        MaidNetwork.StatsReply reply = EmotionStateCache.values(entityId);
        // Rows start 2 pixels inside the panel, and each row's right edge is 4 pixels short of the
        // panel's right edge.
        int rowX = panelX + 2;

        listPanel.renderViewport(graphics, () -> {
            // Draws no more rows than the panel can show; row i sits at the panel's top position
            // for row i.
            int visibleRows = Math.min(STAT_COUNT, listPanel.getVisibleRowCount());
            for (int row = 0; row < visibleRows; row++) {
                renderStatRow(graphics, font, reply, row, rowX,
                        listPanel.getRowTop(row), mouseX, mouseY);
            }
        });
    }

    private void renderStatRow(GuiGraphics graphics, Font font,
                               MaidNetwork.StatsReply reply,
                               int index, int x, int y,
                               int mouseX, int mouseY) {
        // The layout is rebuilt for every row on every frame; only rowTop changes between rows.
        BondStatRowLayout layout = BondStatRowLayout.create(x, y,
                panelX + panelWidth - 4, rowHeight);
        // The right edge is exclusive but the bottom is inclusive, matching rowBottom, which
        // already subtracts one.
        boolean hover = mouseX >= layout.rowLeft()
                && mouseX < layout.rowRight()
                && mouseY >= layout.rowTop()
                && mouseY <= layout.rowBottom();
        graphics.m_280509_(layout.rowLeft(), layout.rowTop(),
                layout.rowRight(), layout.rowBottom(), 0x993D2610);
        if (hover) {
            graphics.m_280509_(layout.rowLeft(), layout.rowTop(),
                    layout.rowRight(), layout.rowBottom(), 0x33FFC880);
        }

        // Drops the alpha byte so that each use can set its own opacity, e.g. OR-ing in 0xFF000000
        // for a fully opaque accent strip.
        int color = EmotionStateCache.COLORS[index] & 0xFFFFFF;
        graphics.m_280509_(layout.rowLeft(), layout.rowTop() + 1,
                layout.rowLeft() + 2, layout.rowBottom() - 1, 0xFF000000 | color);

        String label = Component.m_237115_("stat.touhou_little_maid_personality."
                + EmotionStateCache.LABEL_KEYS[index]).getString();
        // Cuts the translated label to the text width minus its 6-pixel indent, with at least 8
        // pixels, so long labels cannot run into the value column.
        label = font.m_92834_(label, Math.max(8, layout.textRight() - layout.textLeft() - 6));
        graphics.m_280614_(font, Component.m_237113_(label), layout.textLeft() + 6,
                y + 2, 0xFFF3E0C8, false);

        // With no reply yet the value is 0 and no fill is drawn, so the bar shows only its frame
        // and background.
        int value = reply == null ? 0 : EmotionStateCache.value(reply, index);
        int barY = y + 12;
        // With the layout example above, barRight 118 and barLeft 4 give a 108-pixel bar that
        // starts at x 10.
        int barWidth = Math.max(8, layout.barRight() - layout.barLeft() - 6);
        int barX = layout.barLeft() + 6;
        graphics.m_280509_(barX - 1, barY - 1, barX + barWidth + 1, barY + 7, 0xFF3A2416);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0x882A1B0E);
        if (reply != null) {
            int cap = EmotionStateCache.cap(reply, index);
            // The value is clamped to cap and the multiply is done in long; e.g. width 108, cap
            // 100, value 75 gives 8100 / 100 = 81 filled pixels, and a value of 130 fills all 108.
            int filled = (int) ((long) barWidth * Math.min(cap, value) / cap);
            graphics.m_280509_(barX, barY, barX + filled, barY + 6, 0xFF000000 | color);
            // A translucent white one-pixel line along the top of the fill.
            graphics.m_280509_(barX, barY, barX + filled, barY + 1, 0x33FFFFFF);
        }

        String valueText = reply == null ? "--" : Integer.toString(value);
        int valueWidth = font.m_92895_(valueText);
        graphics.m_280056_(font, valueText, layout.valueRight() - valueWidth, y + 2,
                reply == null ? 0xFFBFA07E : 0xFF000000 | color, false);
        // Shows "/100" as the cap while loading; otherwise the cap from the reply.
        String capText = "/" + (reply == null ? 100 : EmotionStateCache.cap(reply, index));
        graphics.m_280056_(font, capText, layout.valueRight() - font.m_92895_(capText),
                barY - 1, 0xFFBFA07E, false);
        // A faint divider line under the row, inset 4 pixels on each side.
        graphics.m_280509_(layout.rowLeft() + 4, layout.rowBottom(), layout.rowRight() - 4,
                layout.rowBottom() + 1, 0x33D8A45E);
    }

    public List<Component> getTooltip(int mouseX, int mouseY) {
        MaidNetwork.StatsReply reply = EmotionStateCache.values(entityId);
        // A negative index means the mouse is not over any of the STAT_COUNT rows, so no tooltip
        // is shown.
        int index = listPanel.getRowIndexAt(mouseX, mouseY, STAT_COUNT);
        if (index < 0) {
            return List.of();
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.m_237115_("stat.touhou_little_maid_personality."
                + EmotionStateCache.LABEL_KEYS[index])
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(EmotionStateCache.COLORS[index] & 0xFFFFFF))));
        // The stat name is still shown while stats are loading, followed by a gray loading line in
        // place of the value.
        if (reply == null) {
            tooltip.add(Component.m_237115_("bond.loading").m_130940_(ChatFormatting.GRAY));
            return tooltip;
        }
        int value = EmotionStateCache.value(reply, index);
        tooltip.add(Component.m_237110_("bond.value_line", value)
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(ratingKey(index, value))
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0xE8C39E)).m_131155_(true)));
        return tooltip;
    }

    // Splits the value into five rating bands of 20 points each.
    private static String ratingKey(int statIndex, int value) {
        // E.g. 45 gives band 2, any negative value gives band 0, and anything from 80 up,
        // including values over 100, gives band 4.
        int band = value < 20 ? 0 : value < 40 ? 1 : value < 60 ? 2 : value < 80 ? 3 : 4;
        return "bond.rating." + EmotionStateCache.LABEL_KEYS[statIndex] + "." + band;
    }

    public boolean contains(double mouseX, double mouseY) {
        return listPanel.contains(mouseX, mouseY);
    }
}
