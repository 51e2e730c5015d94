// Stand-in for a widget of a screen: bounds, label, active and visible flags and focus. A left click inside an
// active, visible widget goes to onClick; drawing draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.events.GuiEventListener {
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    private int x;
    private int y;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** NeoForge's label colour. */
    public void setFGColor(int color) {
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && f_93623_ && visible && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Unlike the game, a successful click plays no press sound here before onClick runs.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    private boolean hovered;

    /** Drawing remembers whether the mouse was over the widget. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (visible && f_93624_) {
            hovered = isMouseOver(mouseX, mouseY);
            renderWidget(graphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean isHovered() {
        return hovered;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** The obfuscated names of active and visible; a widget takes clicks only when both names say so. */
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;

    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The tooltip is dropped here, so none is ever shown.
     */
    public void setTooltip(Tooltip tooltip) {
    }

    public void m_257544_(Tooltip tooltip) {
        setTooltip(tooltip);
    }

    public int m_252754_() {
        return getX();
    }

    public int m_252907_() {
        return getY();
    }

    public void m_252865_(int x) {
        setX(x);
    }

    public int m_5711_() {
        return getWidth();
    }

    public int m_93694_() {
        return getHeight();
    }
}
