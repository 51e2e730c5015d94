// Stand-in for a client screen that shows a menu: the image of the given size centred on the screen
// (its left and top edge). Drawing first draws the background, then the widgets; nothing is drawn.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    /** The readable and obfuscated names of the same values; init sets both. */
    protected int leftPos;
    protected int topPos;
    protected int f_97735_;
    protected int f_97736_;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        // The menu and inventory are not kept here; the game stores both for the screen.
        super(title);
    }

    @Override
    protected void m_7856_() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        f_97735_ = leftPos;
        f_97736_ = topPos;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** Called each client tick while the screen is open. */
    protected void m_181908_() {
    }
}
