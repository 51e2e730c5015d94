// Stand-in for the client's font: every character is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }

    public int m_92895_(String text) {
        return width(text);
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth) / 6;
        return text.length() <= fits ? text : text.substring(0, fits);
    }

    public String m_92834_(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth);
    }

    public int width(net.minecraft.network.chat.Component text) {
        return width(text.getString());
    }

    /** Queues the text into the buffers (nothing is drawn); returns the x just past it. */
    public int drawInBatch(net.minecraft.network.chat.Component text, float x, float y, int color, boolean shadow,
                           org.joml.Matrix4f pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                           DisplayMode mode, int backgroundColor, int light) {
        if (buffers instanceof net.minecraft.client.renderer.MultiBufferSource.BufferSource batch) {
            batch.queue(text);
        }
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }
}
