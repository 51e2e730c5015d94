// Stand-in for the client's font: every character is 6 pixels wide, 9 high.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
