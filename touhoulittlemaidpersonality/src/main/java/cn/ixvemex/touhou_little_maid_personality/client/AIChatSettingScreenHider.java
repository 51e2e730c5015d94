/*
 * After a screen finishes initialising, checks whether it is Touhou Little Maid's AI setting edit
 * screen and rewrites each multi-line edit box on it with AIChatPromptManager.stripAuto applied to
 * its text. The screen is matched by its exact class name string, so subclasses do not match.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.ai.AIChatPromptManager;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class AIChatSettingScreenHider {
    private static final String SETTING_SCREEN = "com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.ai.SettingEditScreen";

    private AIChatSettingScreenHider() {
    }

    @SubscribeEvent
    public static void onSettingScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!SETTING_SCREEN.equals(screen.getClass().getName())) {
            return;
        }
        // Only MultiLineEditBox children are touched; every other listener is skipped.
        for (GuiEventListener listener : screen.m_6702_()) {
            if (listener instanceof MultiLineEditBox box) {
                String current = box.m_239249_();
                String displayed = AIChatPromptManager.stripAuto(current);
                // Boxes whose text stripAuto leaves unchanged are not written back.
                if (!displayed.equals(current)) {
                    box.m_240159_(displayed);
                }
            }
        }
    }

}
