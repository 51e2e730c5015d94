// Stand-in for a text colour given as RGB.
package net.minecraft.network.chat;

public final class TextColor {
    /**
     * The value is dropped here; Minecraft's TextColor keeps it.
     */
    private TextColor(int value) {
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public static TextColor m_131266_(int rgb) {
        return fromRgb(rgb);
    }
}
