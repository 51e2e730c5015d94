/*
 * Client screen for the maid's bond page: it draws a framed page over the maid container GUI,
 * hosts one EmotionBondPage for the stat rows, and shows that page's tooltips. When widgets are
 * set up it asks the server for the maid's stats, and then it asks again every 20 ticks; the
 * replies reach the page through EmotionStateCache. A client-side mod-bus handler registers the
 * screen factory for EmotionMenu.TYPE.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client.bond;

import cn.ixvemex.touhou_little_maid_personality.emotion.EmotionMenu;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;

import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the mod event bus for the client side only, so clientSetup runs during client
 * setup.
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EmotionBondScreen extends AbstractMaidContainerGui<EmotionMenu> {
    private static final int PAGE_X_OFFSET = 80;
    private static final int PAGE_Y_OFFSET = 28;
    private static final int PAGE_WIDTH = 176;
    private static final int PAGE_HEIGHT = 137;
    /**
     * The list panel sits 6 pixels inside the page on the left and right, so its width is 176 - 12
     * = 164.
     */
    private static final int PANEL_X_OFFSET = PAGE_X_OFFSET + 6;
    private static final int PANEL_Y_OFFSET = 40;
    private static final int PANEL_WIDTH = PAGE_WIDTH - 12;
    private static final int PANEL_HEIGHT = 114;
    private static final int ROW_START_Y = 10;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 20;
    private static final ResourceLocation CONFIG_PANEL =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "textures/gui/maid_gui_config.png");
    /**
     * Ticks between stat requests; at the normal 20 ticks per second this is about once a second.
     */
    private static final int REFRESH_TICKS = 20;

    /**
     * Null until initAdditionWidgets runs, which is why rendering and tooltips check for it.
     */
    private EmotionBondPage primaryPage;
    private int refresh;

    public EmotionBondScreen(EmotionMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Registration goes through enqueueWork so it runs on the main thread rather than on a
        // parallel setup thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(EmotionMenu.TYPE, EmotionBondScreen::new));
    }

    @Override
    protected void initAdditionWidgets() {
        // Sends the first request at once so the stats arrive before the first periodic refresh.
        MaidNetwork.request(this.maid.m_19879_());
        this.primaryPage = new EmotionBondPage(this.maid.m_19879_(),
                this.f_97735_ + PANEL_X_OFFSET,
                this.f_97736_ + PANEL_Y_OFFSET,
                PANEL_WIDTH, PANEL_HEIGHT,
                ROW_START_Y, ROW_HEIGHT, ROW_SPACING);
        // Restarts the refresh countdown whenever widgets are set up again.
        this.refresh = 0;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // The parent background is drawn first, then the config texture, the tint and the bond
        // page, each on top of the one before.
        super.m_7286_(graphics, partialTicks, mouseX, mouseY);
        graphics.m_280163_(CONFIG_PANEL,
                this.f_97735_ + PAGE_X_OFFSET,
                this.f_97736_ + PAGE_Y_OFFSET,
                0f, 0f, 256, 256, 256, 256);
        // Tint the page area on top of the config texture.
        graphics.m_280509_(this.f_97735_ + PAGE_X_OFFSET,
                this.f_97736_ + PAGE_Y_OFFSET,
                this.f_97735_ + PAGE_X_OFFSET + PAGE_WIDTH,
                this.f_97736_ + PAGE_Y_OFFSET + PAGE_HEIGHT,
                0x4DE8945A);
        renderBondPageBackground(graphics);
    }

    private void renderBondPageBackground(GuiGraphics graphics) {
        int left = this.f_97735_ + PAGE_X_OFFSET;
        int top = this.f_97736_ + PAGE_Y_OFFSET;
        int right = left + PAGE_WIDTH;
        int bottom = top + PAGE_HEIGHT;

        BondGuiTokens.drawFramedPanel(graphics, left, top, right, bottom, 0xF5241508);
        graphics.m_280509_(left + 3, top + 3, right - 3, bottom - 3, 0xAA402A14);
        int listLeft = left + 6;
        // PAGE_Y_OFFSET - 6 puts the list frame 22 pixels below the page top, clear of the two
        // header lines drawn at top + 5 and top + 15.
        int listTop = top + PAGE_Y_OFFSET - 6;
        int listRight = right - 6;
        int listBottom = bottom - 6;
        graphics.m_280509_(listLeft, listTop, listRight, listBottom, 0x992E1D0E);
        graphics.m_280509_(listLeft, listTop, listRight, listTop + 1, 0x55D8A45E);
        graphics.m_280509_(listLeft, listBottom - 1, listRight, listBottom, 0x557A5530);
        graphics.m_280509_(listLeft, listTop, listLeft + 1, listBottom, 0x55D8A45E);
        graphics.m_280509_(listRight - 1, listTop, listRight, listBottom, 0x557A5530);

        // Both header lines are centered on the page, 88 pixels right of its left edge.
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("gui.touhou_little_maid_personality.tab"),
                left + PAGE_WIDTH / 2,
                top + 5,
                0xFFFFD9A0);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("gui.touhou_little_maid_personality.tab.desc"),
                left + PAGE_WIDTH / 2,
                top + 15,
                0xFFBFA07E);
    }

    @Override
    protected void renderAddition(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (this.primaryPage != null) {
            // Blend is turned on for the translucent ARGB colors and depth testing is turned off
            // while the rows draw; the finally block turns depth testing back on and blend off
            // even if rendering throws.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            try {
                this.primaryPage.render(graphics, mouseX, mouseY);
            } finally {
                RenderSystem.enableDepthTest();
                RenderSystem.disableBlend();
            }
        }
    }

    @Override
    protected void renderAdditionTransTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tooltips are only built while the mouse is inside the page bounds; the page itself then
        // decides which row, if any, is hit.
        if (this.primaryPage != null && isMouseInsideBondPage(mouseX, mouseY)) {
            List<Component> tooltip = this.primaryPage.getTooltip(mouseX, mouseY);
            if (!tooltip.isEmpty()) {
                graphics.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Half-open bounds: the right and bottom edges at left + 176 and top + 137 count as outside.
     */
    private boolean isMouseInsideBondPage(double mouseX, double mouseY) {
        int left = this.f_97735_ + PAGE_X_OFFSET;
        int top = this.f_97736_ + PAGE_Y_OFFSET;
        return mouseX >= left
                && mouseX < left + PAGE_WIDTH
                && mouseY >= top
                && mouseY < top + PAGE_HEIGHT;
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        // Without a maid there is no entity id to request, so the countdown does not advance.
        if (this.maid == null) { return; }
        this.refresh++;
        // refresh counts 1 to 20 and resets to 0 when it reaches 20, so a request goes out every
        // 20th tick.
        if (this.refresh >= REFRESH_TICKS) {
            this.refresh = 0;
            MaidNetwork.request(this.maid.m_19879_());
        }
    }
}
