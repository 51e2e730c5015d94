// Stand-in for a client screen: its title, size and widgets. The client opens it with Minecraft.setScreen, which
// sizes it, runs init() and posts the init event; clicks, scrolling and typing go to its widgets (a click focuses
// the widget it hits). Nothing is drawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen {
    protected final Component title;
    /** The readable and obfuscated names of the same values; init sets both. */
    public int width;
    public int height;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft minecraft;
    protected Font font;
    protected Font f_96547_;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the client when the screen opens or the window is resized. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.f_96547_ = font;
        this.width = width;
        this.height = height;
        this.f_96543_ = width;
        this.f_96544_ = height;
        rebuildWidgets();
    }

    protected void init() {
        m_7856_();
    }

    protected void m_7856_() {
    }

    /** Builds the widgets again, as after a resize. */
    protected void rebuildWidgets() {
        children.clear();
        init();
        // Only the Post event is posted here; Forge also posts ScreenEvent.Init.Pre before init().
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(this));
    }

    public boolean isPauseScreen() {
        return m_7043_();
    }

    public boolean m_7043_() {
        return true;
    }

    /** Whether either Alt key is held on the client's keyboard. */
    public static boolean hasAltDown() {
        com.mojang.blaze3d.platform.Window window = Minecraft.getInstance().getWindow();
        return window.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) || window.isKeyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Every click clears focus here, even one that hits nothing; the game changes focus only
        // when a child takes the click.
        for (AbstractWidget widget : children) {
            widget.setFocused(false);
        }
        for (AbstractWidget widget : children) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return m_6348_(mouseX, mouseY, button);
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets of the screen, in the order they were added. */
    public List<AbstractWidget> children() {
        return List.copyOf(children);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean charTyped(char typed, int modifiers) {
        for (AbstractWidget widget : children) {
            if (widget instanceof EditBox box && box.charTyped(typed, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (AbstractWidget widget : children) {
            if (widget instanceof EditBox box && box.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> m_6702_() {
        return children();
    }
}
