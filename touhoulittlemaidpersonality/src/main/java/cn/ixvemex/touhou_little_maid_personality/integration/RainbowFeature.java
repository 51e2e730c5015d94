/*
 * Hits dealt by a pet whose owner wears the rainbow heart bracelet are cut to 70%, and a second
 * hit of the same size is queued against the victim. onPetHurt fills the static QUEUE, onLevelTick
 * drains only the entries whose victim is in the ticking level, and onLevelUnload drops the
 * entries of a level that is unloading.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RainbowFeature {
    // Follow-up hits, applied at the end of the victim's level tick.
    private static final Deque<Pending> QUEUE = new ArrayDeque<>();

    private RainbowFeature() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new RainbowEvents());
    }

    public static boolean isWorn(LivingEntity entity) {
        return CuriosCompat.isEquippedAsCurio(entity, TouhouLittleMaidPersonality.RAINBOW_HEART_BRACELET.get());
    }

    private record Pending(LivingEntity victim, DamageSource source, float amount) {
    }

    private static final class RainbowEvents {
        /**
         * Player-caused hits are skipped. The attacker is the living m_7640_ entity, or else the
         * living m_7639_ one, and nothing happens when there is neither or when m_5776_ is true
         * for the victim's level.
         */
        @SubscribeEvent
        public void onPetHurt(LivingHurtEvent event) {
            if (LootTrinketFeature.isNestedDamage()) {
                return;
            }
            if (event.getSource().m_7639_() instanceof Player) {
                return;
            }
            LivingEntity victim = event.getEntity();
            DamageSource source = event.getSource();
            LivingEntity attacker = source.m_7640_() instanceof LivingEntity direct
                    ? direct
                    : source.m_7639_() instanceof LivingEntity causer ? causer : null;
            if (attacker == null || victim.m_9236_().m_5776_()) {
                return;
            }
            Player owner = LootTrinketFeature.ownerOfPet(attacker);
            if (owner == null || !isWorn(owner)) {
                return;
            }
            // Both values use the original amount, taken before setAmount runs: a 10-damage hit
            // becomes 7 now plus a queued 7.
            float capped = event.getAmount() * 0.7f;
            float counter = event.getAmount() * 0.7f;
            event.setAmount(capped);
            QUEUE.add(new Pending(victim, source, counter));
        }

        @SubscribeEvent
        public void onLevelTick(TickEvent.LevelTickEvent event) {
            if (event.phase != TickEvent.Phase.END || event.level.m_5776_() || QUEUE.isEmpty()) {
                return;
            }
            Deque<Pending> rest = new ArrayDeque<>();
            Pending entry;
            // Entries for other levels wait in rest and are re-added after the loop; adding them
            // back to QUEUE inside it would let poll return them forever.
            while ((entry = QUEUE.poll()) != null) {
                if (entry.victim.m_9236_() != event.level) {
                    rest.add(entry);
                    continue;
                }
                if (!entry.victim.m_6084_()) {
                    continue;
                }
                // The flag is cleared in finally even if m_6469_ throws, so only the queued hit
                // itself is treated as nested.
                LootTrinketFeature.nestedDamage = true;
                try {
                    entry.victim.f_19802_ = 0;
                    entry.victim.m_6469_(entry.source, entry.amount);
                } finally {
                    LootTrinketFeature.nestedDamage = false;
                }
            }
            QUEUE.addAll(rest);
        }

        @SubscribeEvent
        public void onLevelUnload(LevelEvent.Unload event) {
            // Keeps the queue from holding victims of a level that is going away.
            QUEUE.removeIf(entry -> entry.victim.m_9236_() == event.getLevel());
        }
    }
}
