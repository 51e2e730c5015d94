/*
 * Keeps the latest StatsReply for each maid entity id and converts it into bar values and caps for
 * drawing. receive replaces any earlier reply for the same id. When no reply has arrived yet,
 * value falls back to 20 and cap falls back to 100, so bars can be drawn before the data exists.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client;

import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Client-only snapshot store; always access from the client thread. */
public final class EmotionStateCache {
    /**
     * LABEL_KEYS and COLORS are parallel arrays indexed 0 to 4, in the same stat order as the
     * switch in value.
     */
    public static final String[] LABEL_KEYS = {"closeness", "mood", "resentment", "loyalty", "obsession"};
    public static final int[] COLORS = {0xFFFF9E6B, 0xFFFFD75E, 0xFFD8573F, 0xFFC9963E, 0xFFE0709E};
    private static final Map<Integer, MaidNetwork.StatsReply> CACHE = new HashMap<>();

    private EmotionStateCache() {}

    public static void receive(MaidNetwork.StatsReply reply) {
        CACHE.put(reply.entityId(), reply);
    }

    /** Clears all cached snapshots. */
    public static void clear() {
        CACHE.clear();
    }

    public static MaidNetwork.StatsReply values(int entityId) {
        return CACHE.get(entityId);
    }

    public static int value(MaidNetwork.StatsReply reply, int index) {
        if (reply == null) return 20;
        return switch (index) {
            case 0 -> reply.closeness();
            case 1 -> reply.mood();
            case 2 -> reply.resentment();
            case 3 -> reply.loyalty();
            default -> reply.obsession();
        };
    }

    public static int cap(MaidNetwork.StatsReply reply, int index) {
        if (reply == null) return 100;
        // Only obsession (index 4) has a variable cap, and it is never below 100: an obsessionCap
        // of 150 gives 150, while 60 gives 100.
        return index == 4 ? Math.max(100, reply.obsessionCap()) : 100;
    }

    public static void drawBar(GuiGraphics graphics, int x, int y, int width, int value, int cap, int color) {
        // Full alpha is forced so the colour passed in can never make the fill transparent.
        int opaque = 0xFF000000 | (color & 0xFFFFFF);
        graphics.m_280509_(x, y, x + width, y + 6, 0xFF202020);
        // The fill scales the value, clamped to the cap, into the inner width. With width 190,
        // value 50 and cap 100, the fill is 188*50/100 = 94 pixels. cap never returns a value
        // below 100, so this division cannot divide by zero for values it supplies.
        graphics.m_280509_(x + 1, y + 1, x + 1 + (width - 2) * Math.min(cap, value) / cap, y + 5, opaque);
        // Draws a translucent one-pixel highlight along the top of the track.
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, 0x55FFFFFF);
    }

}
