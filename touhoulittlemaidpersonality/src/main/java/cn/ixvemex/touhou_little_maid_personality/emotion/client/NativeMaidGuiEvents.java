/*
 * Adds a tab button to maid container GUIs; pressing it sends MaidNetwork.openEmotion with the
 * maid's entity id. The button is created during the maid GUI's init event and stored under
 * TAB_KEY at a preferred offset. After the screen's own init finishes, the post-init handler
 * compares the tab with the other added buttons and moves it right in 25-pixel steps until it no
 * longer overlaps any of them. Both handlers are registered only on the client dist.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion.client;

import cn.ixvemex.touhou_little_maid_personality.emotion.MaidNetwork;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.bond.EmotionBondScreen;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.AbstractMaidContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds an Emotion tab to the maid container GUI. */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class NativeMaidGuiEvents {
    /**
     * All tab offsets are relative to the GUI's left and top position, not to the screen.
     */
    private static final int EMOTION_TAB_X = 169;
    private static final int TAB_Y = 5;
    private static final int TAB_WIDTH = 24;
    private static final int TAB_HEIGHT = 26;
    private static final int TAB_SPACING = 25;
    /**
     * This is the search limit. The candidates are 169, 194 and so on up to 319, seven slots in
     * all. If every earlier slot is taken, the tab ends at 319 whether or not that slot is free.
     */
    private static final int TAB_SPACING_MAX_X = 319;
    /**
     * The button is stored under this key in the GUI's added-button map. The post-init handler
     * uses the key to find the tab, and the overlap test uses it to skip the tab itself.
     */
    private static final String TAB_KEY = "touhou_little_maid_personality:emotion";
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "touhou_little_maid_personality", "textures/gui/maid_emotional_state_tab.png"
    );

    private NativeMaidGuiEvents() {
    }

    @SubscribeEvent
    public static void onGuiInit(MaidContainerGuiEvent.Init event) {
        AbstractMaidContainerGui<?> gui = event.getGui();
        EntityMaid maid = gui.getMaid();
        if (maid == null) return;
        // The maid's entity id is captured into the button's press action when the button is
        // created.
        EmotionTabButton button = new EmotionTabButton(event.getLeftPos() + EMOTION_TAB_X, event.getTopPos() + TAB_Y, maid.m_19879_());
        // The tab is inactive while the bond screen itself is shown.
        if (gui instanceof EmotionBondScreen) {
            button.f_93623_ = false;
        }
        event.addButton(TAB_KEY, button);
    }

    /** Shifts the emotion tab right to the first slot not covered by another added tab button. */
    @SubscribeEvent
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        // This handler runs for every screen, so screens that are not maid containers are dropped
        // first.
        if (!(event.getScreen() instanceof AbstractMaidContainerGui<?> gui)) return;
        Map<String, AbstractWidget> buttons = gui.getEventAddButtons();
        if (buttons == null || buttons.isEmpty()) return;
        AbstractWidget self = buttons.get(TAB_KEY);
        if (self == null) return;
        int guiLeft = gui.getGuiLeft();
        int guiTop = gui.getGuiTop();
        int x = EMOTION_TAB_X;
        // Example: if another tab covers 169 to 193, the 169 slot overlaps, so 194 is tried next.
        while (x < TAB_SPACING_MAX_X && isSlotTaken(buttons, x, guiLeft, guiTop)) {
            x += TAB_SPACING;
        }
        // Only x is changed; the y set when the button was created is kept.
        self.m_252865_(guiLeft + x);
    }

    private static boolean isSlotTaken(Map<String, AbstractWidget> buttons, int candidateX, int guiLeft, int guiTop) {
        for (Map.Entry<String, AbstractWidget> entry : buttons.entrySet()) {
            if (TAB_KEY.equals(entry.getKey())) continue;
            AbstractWidget other = entry.getValue();
            // Buttons that are hidden or have no width or height cannot collide, so they are
            // skipped.
            if (other == null || !other.f_93624_ || other.m_5711_() <= 0 || other.m_93694_() <= 0) continue;
            int adjacentX = other.m_252754_() - guiLeft;
            int adjacentY = other.m_252907_() - guiTop;
            // Two rows overlap when their vertical spans intersect. The other widget must start
            // above the tab's bottom (TAB_Y + TAB_HEIGHT = 31) and end below the tab's top at 5.
            boolean sameRow = adjacentY < TAB_Y + TAB_HEIGHT && adjacentY + other.m_93694_() > TAB_Y;
            // The same half-open test is applied horizontally against the candidate slot's
            // 24-pixel width, so widgets that only touch at an edge do not count as overlapping.
            boolean overlapsX = adjacentX < candidateX + TAB_WIDTH && adjacentX + other.m_5711_() > candidateX;
            if (sameRow && overlapsX) return true;
        }
        return false;
    }

    private static final class EmotionTabButton extends Button {
        private EmotionTabButton(int x, int y, int maidId) {
            // The label is empty because the tab shows only its icon.
            super(Button.m_253074_(Component.m_237119_(), button -> MaidNetwork.openEmotion(maidId)).m_252794_(x, y).m_253046_(TAB_WIDTH, TAB_HEIGHT));
            // The tooltip is the tab title, then a line break, then the description.
            this.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.touhou_little_maid_personality.tab").m_6881_().m_130946_("\n")
                    .m_7220_(Component.m_237115_("gui.touhou_little_maid_personality.tab.desc"))));
        }

        /**
         * Replaces the standard button drawing: only the 16x16 icon is drawn, inset 4 pixels from
         * the left and 6 from the top, with no button background.
         */
        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RenderSystem.enableDepthTest();
            graphics.m_280163_(ICON, this.m_252754_() + 4, this.m_252907_() + 6, 0, 0, 16, 16, 16, 16);
        }
    }
}
