/*
 * Adds a flat PET_DAMAGE_BONUS to damage dealt by a pet when its owning player wears the red
 * string bracelet. RedStringEvents.onHurt finds the attacker, resolves its owner through
 * ownerOfPet, and checks the curio slot through isWorn before raising the amount.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RedStringFeature {
    public static final float PET_DAMAGE_BONUS = 3.0f;

    private RedStringFeature() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new RedStringEvents());
    }

    public static boolean isWorn(Player player) {
        return CuriosCompat.isEquippedAsCurio(player, TouhouLittleMaidPersonality.RED_STRING_BRACELET.get());
    }

    /**
     * A TamableAnimal counts only when m_21824_ is true and its m_269323_ is a player, and it
     * never reaches the maid branch. A maid's owner is looked up in the maid's own level by the
     * UUID from PersonalityLogic.
     */
    private static Player ownerOfPet(LivingEntity pet) {
        if (pet instanceof TamableAnimal tamable) {
            return tamable.m_21824_() && tamable.m_269323_() instanceof Player player ? player : null;
        }
        if (TouhouLittleMaidPersonality.isMaid(pet)) {
            UUID ownerId = PersonalityLogic.ownerUuid(pet);
            return ownerId == null ? null : pet.m_9236_().m_46003_(ownerId);
        }
        return null;
    }

    private static final class RedStringEvents {
        /**
         * Player-caused hits and hits while LootTrinketFeature reports nested damage are left
         * alone. The attacker is the living m_7640_ entity, or else the living m_7639_ one.
         * Example: a pet's 5-damage hit becomes 8.
         */
        @SubscribeEvent
        public void onHurt(LivingHurtEvent event) {
            if (LootTrinketFeature.isNestedDamage()) {
                return;
            }
            if (event.getSource().m_7639_() instanceof Player) {
                return;
            }
            LivingEntity attacker = event.getSource().m_7640_() instanceof LivingEntity direct
                    ? direct
                    : event.getSource().m_7639_() instanceof LivingEntity causer ? causer : null;
            if (attacker == null || attacker.m_9236_().m_5776_()) {
                return;
            }
            Player owner = ownerOfPet(attacker);
            if (owner == null || !isWorn(owner)) {
                return;
            }
            event.setAmount(event.getAmount() + PET_DAMAGE_BONUS);
        }
    }
}
