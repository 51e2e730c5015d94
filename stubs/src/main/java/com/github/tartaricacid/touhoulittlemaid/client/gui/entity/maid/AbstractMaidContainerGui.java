// Stand-in for the maid mod's base screen of a maid's menus: the maid of the menu, the screen's own extra widgets,
// drawing and tooltips (hooks for subclasses), and the buttons other mods add through MaidContainerGuiEvent.Init.
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.common.NeoForge;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMaidContainerGui<T extends AbstractMaidContainer> extends AbstractContainerScreen<T> {
    protected final EntityMaid maid;
    private final Map<String, AbstractWidget> eventAddButtons = new LinkedHashMap<>();

    protected AbstractMaidContainerGui(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.maid = menu.getMaid();
        this.imageWidth = 256;
        this.imageHeight = 166;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        initAdditionWidgets();
        eventAddButtons.clear();
        NeoForge.EVENT_BUS.post(new MaidContainerGuiEvent.Init(this, leftPos, topPos, eventAddButtons));
        eventAddButtons.values().forEach(this::addRenderableWidget);
    }

    public EntityMaid getMaid() {
        return maid;
    }

    /** The buttons other mods added while the screen was built, by their keys. */
    public Map<String, AbstractWidget> getEventAddButtons() {
        return eventAddButtons;
    }

    protected void initAdditionWidgets() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderAddition(graphics, mouseX, mouseY, partialTick);
        renderAdditionTransTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    protected void renderAddition(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderAdditionTransTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
