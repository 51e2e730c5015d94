// Stand-in for the client's font: every character is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }

    public int width(net.minecraft.network.chat.Component text) {
        return width(text.getString());
    }

    /** Queues the text into the buffers (nothing is drawn); returns the x just past it. */
    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
                           org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                           DisplayMode mode, int backgroundColor, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }
}
