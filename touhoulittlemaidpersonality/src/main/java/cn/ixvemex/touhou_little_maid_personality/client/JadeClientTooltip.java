/*
 * Builds the translated personality label for an entity, the same text ClientEvents draws
 * in-world, and returns null whenever it should not be shown. The checks match ClientEvents: a
 * client player, a living maid target, the glasses worn, a personality capability present, and
 * both rolls non-negative.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class JadeClientTooltip {
    private JadeClientTooltip() {
    }

    public static Component personalityText(Entity target) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !(target instanceof LivingEntity living)
                || !TouhouLittleMaidPersonality.isMaid(living) || !isWearingGlasses(minecraft.f_91074_)) {
            return null;
        }
        // An absent capability gives null rather than an exception, so callers must handle a null
        // result.
        var resolved = PersonalityCapabilities.of(living);
        if (resolved.isEmpty()) {
            return null;
        }
        var data = resolved.get();
        if (data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
            return null;
        }
        return Component.m_237110_("touhou_little_maid_personality.personality.label",
                PersonalityLogic.personalityComponent(data.getFirstRoll(), data.getSecondRoll()));
    }

    private static boolean isWearingGlasses(LivingEntity observer) {
        // Head slot first; if the glasses are not there, CuriosCompat decides.
        if (observer.m_6844_(EquipmentSlot.HEAD).m_150930_(TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get())) {
            return true;
        }
        return CuriosCompat.isEquippedAsCurio(observer, TouhouLittleMaidPersonality.PERSONALITY_GLASSES.get());
    }
}
