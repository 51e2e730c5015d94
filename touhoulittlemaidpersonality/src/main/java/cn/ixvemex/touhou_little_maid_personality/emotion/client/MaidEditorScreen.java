/*
 * Lets the player drag five stat sliders for one maid and sends each change to the server through
 * MaidNetwork. Opening the screen requests the stats. Rendering reads whatever EmotionStateCache
 * holds for the entity id, so the bars show fallback values until the reply arrives. A press on a
 * bar row starts a drag, and dragging updates that stat with sends throttled to one per 50 ms.
 * Releasing the mouse sends the last pending value, so the final position is not lost to
 * throttling.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client;

import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Single-maid editor for the emotion stats. */
public final class MaidEditorScreen extends Screen {
    private final int entityId;
    private boolean dragging;
    private static final long DRAG_SEND_INTERVAL_MS = 50L;
    /**
     * Holds the last slider position that was computed; an index of -1 means nothing is waiting to
     * be sent on release.
     */
    private int pendingIndex = -1;
    private int pendingValue = -1;
    private long lastSentAt;

    public MaidEditorScreen(int entityId) {
        super(Component.m_237115_("screen.touhou_little_maid_personality.editor"));
        this.entityId = entityId;
    }

    @Override
    protected void m_7856_() {
        MaidNetwork.request(entityId);
    }

    private void setFromMouse(double mouseX, int index) {
        // The bar's left edge is the panel left (centre minus 145) plus 62, which matches where
        // the render method draws the bar.
        int x = f_96543_ / 2 - 145 + 62;
        // Maps the mouse offset across the 190-pixel bar to 0–100. For example, 95 pixels right of
        // the bar start gives 50, and positions beyond either end clamp to 0 or 100. Because of
        // this clamp, the editor never sends a value above 100, even when obsession's cap is
        // higher.
        int value = (int) Math.round(Math.max(0, Math.min(100, (mouseX - x) * 100.0 / 190.0)));
        pendingIndex = index;
        pendingValue = value;
        long now = System.currentTimeMillis();
        // The pending value is stored before this check, so an update skipped by the throttle is
        // still sent on release.
        if (now - lastSentAt < DRAG_SEND_INTERVAL_MS) return;
        lastSentAt = now;
        MaidNetwork.setStat(entityId, index, value);
    }

    private boolean isOverBar(double mouseX) {
        int x = f_96543_ / 2 - 145;
        // The grab band runs from x+58 to x+256, 4 pixels wider on each side than the bar itself
        // (x+62 to x+252).
        return mouseX >= x + 58 && mouseX <= x + 256;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && isOverBar(mouseX)) {
            int y = f_96544_ / 2 - 105;
            for (int index = 0; index < 5; index++) {
                // Each row's hit band is 16 pixels tall, starting at the bar's top, and rows are
                // 25 pixels apart.
                if (mouseY >= y + 38 + index * 25 && mouseY < y + 54 + index * 25) {
                    dragging = true;
                    setFromMouse(mouseX, index);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            // The row comes from the current mouse height, so moving vertically mid-drag switches
            // to another stat. Outside the five rows the drag stays active but changes nothing.
            int index = (int) ((mouseY - (f_96544_ / 2 - 105 + 38)) / 25);
            if (index >= 0 && index < 5) setFromMouse(mouseX, index);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // pendingIndex is reset after the send, so a later release with no new drag sends nothing.
        if (dragging && pendingIndex >= 0) {
            MaidNetwork.setStat(entityId, pendingIndex, pendingValue);
            pendingIndex = -1;
        }
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = f_96543_ / 2 - 145;
        int y = f_96544_ / 2 - 105;
        graphics.m_280509_(x, y, x + 290, y + 190, 0xE8201820);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.touhou_little_maid_personality.editor"), x + 12, y + 10, 0xFFFFFF, false);
        MaidNetwork.StatsReply reply = EmotionStateCache.values(entityId);
        for (int index = 0; index < 5; index++) {
            int value = EmotionStateCache.value(reply, index);
            int cap = EmotionStateCache.cap(reply, index);
            int barY = y + 38 + index * 25;
            graphics.m_280614_(f_96547_, Component.m_237115_("stat.touhou_little_maid_personality." + EmotionStateCache.LABEL_KEYS[index]), x + 12, barY - 1, EmotionStateCache.COLORS[index], false);
            EmotionStateCache.drawBar(graphics, x + 62, barY, 190, value, cap, EmotionStateCache.COLORS[index]);
            // The knob uses the same clamped value and cap as the fill, so 50 out of 100 places it
            // 95 pixels into the bar.
            int knobX = x + 62 + Math.round((float) (190L * Math.min(cap, value)) / cap);
            boolean hovered = mouseX >= x + 58 && mouseX <= x + 256 && mouseY >= barY - 5 && mouseY <= barY + 11;
            // While any slider is being dragged, all five knobs are drawn highlighted.
            int knobColor = dragging || hovered ? 0xFFFFFFFF : 0xFFD8D8D8;
            graphics.m_280509_(knobX - 2, barY - 4, knobX + 3, barY + 11, 0xFF101010);
            graphics.m_280509_(knobX - 1, barY - 3, knobX + 2, barY + 10, knobColor);
            graphics.m_280056_(f_96547_, value + "/" + cap, x + 255, barY - 1, 0xFFFFFF, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }
}
