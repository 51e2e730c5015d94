/*
 * Draws a maid's personality label above her in the world on the client, and clears the cached
 * emotion state on logout. renderPersonality runs after each living entity renders and stops
 * unless Jade is absent, a client player exists, the rendered entity equals f_91076_, it is a maid
 * and the player wears the personality glasses. It then reads both rolls from the maid's
 * capability and passes a translated label to renderText, which draws it on the event's pose
 * stack.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.client.EmotionStateCache;
import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cached emotion state is dropped on leaving a server so nothing carries over into the
        // next session.
        EmotionStateCache.clear();
    }

    @SubscribeEvent
    public static void renderPersonality(RenderLivingEvent.Post<?, ?> event) {
        // With the Jade mod loaded no in-world label is drawn at all; JadeClientTooltip builds the
        // same label text.
        if (ModList.get().isLoaded("jade")) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LivingEntity entity = event.getEntity();
        if (minecraft.f_91074_ == null || minecraft.f_91076_ != entity || !TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        if (!isWearingGlasses(minecraft.f_91074_)) {
            return;
        }
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data -> {
            // A negative value in either roll is treated as no personality, so nothing is drawn.
            if (data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
                return;
            }
            renderText(event, entity, Component.m_237110_(
                    "touhou_little_maid_personality.personality.label",
                    PersonalityLogic.personalityComponent(data.getFirstRoll(), data.getSecondRoll())));
        });
    }

    /**
     * True if the glasses item is in the head slot, otherwise the answer comes from CuriosCompat's
     * curio check.
     */
    private static boolean isWearingGlasses(LivingEntity observer) {
        if (observer.m_6844_(EquipmentSlot.HEAD).m_150930_(TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get())) {
            return true;
        }
        return CuriosCompat.isEquippedAsCurio(observer, TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get());
    }

    private static void renderText(RenderLivingEvent.Post<?, ?> event, LivingEntity entity, Component text) {
        Minecraft minecraft = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        try {
            // The label sits 1.05 above the entity's m_20206_ value; for a value of 1.6 it is
            // placed at 1.6 + 1.05 = 2.65.
            poseStack.m_85837_(0.0D, entity.m_20206_() + 1.05D, 0.0D);
            poseStack.m_252781_(dispatcher.m_253208_());
            poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
            // Half the text width, negated, so the text is centered on the entity; a 40-wide label
            // starts at x = -20.
            float x = -minecraft.f_91062_.m_92852_(text) / 2.0F;
            minecraft.f_91062_.m_272077_(text, x, 0.0F, 0xFFFFFF00, false,
                    poseStack.m_85850_().m_252922_(), event.getMultiBufferSource(),
                    Font.DisplayMode.SEE_THROUGH, 0x55000000, event.getPackedLight());
        } finally {
            // Paired with the m_85836_ call made before the try, so the pose stack is restored
            // even if drawing throws.
            poseStack.m_85849_();
        }
    }

}
