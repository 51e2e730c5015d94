// Stand-in for the client's drawing context. Nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, x, y, color, shadow);
    }

    /**
     * Draws nothing, unlike the game, and returns x plus the stub font's width; the shadow
     * overloads drop their flag.
     */
    public int drawString(Font font, String text, int x, int y, int color) {
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void m_280163_(net.minecraft.resources.ResourceLocation texture, int x, int y, float u, float v, int width,
                          int height, int textureWidth, int textureHeight) {
        blit(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text, x, y, color);
    }

    /**
     * Ignored here; the game draws the tooltip lines near the mouse.
     */
    public void renderComponentTooltip(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
    }

    public void m_280666_(Font font, java.util.List<Component> lines, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        enableScissor(x1, y1, x2, y2);
    }

    public void disableScissor() {
    }

    public void m_280618_() {
        disableScissor();
    }
}
