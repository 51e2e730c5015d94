/*
 * Passes server-side Forge events on to PersonalityEventTable. Each handler first drops events
 * raised on the client-side level. It then narrows the event to the actor that matters: a server
 * player, a maid recognised by MaidCompat, or a player-owned snowball or egg. Finally it makes one
 * call into the table. The annotation registers the class on the mod's event bus, so every static
 * method marked with SubscribeEvent runs with no explicit wiring; the handlers share no state and
 * run in whatever order Forge fires them.
 */
package cn.ixvemex.touhou_little_maid_personality.emotion;

import cn.ixvemex.touhou_little_maid_personality.InflatableHammerFeature;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class PersonalityEventHooks {
    private PersonalityEventHooks() {
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // A kill is credited only when the damage source's causing entity is a server player;
        // kills by mobs, by the environment or with no causing entity are ignored.
        if (event.getSource().m_7639_() instanceof ServerPlayer player) PersonalityEventTable.onOwnerKill(player, event.getEntity());
    }

    @SubscribeEvent
    public static void useItemStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // When the table reports that the food was stolen, cancelling the start event stops
            // the player from beginning to use the item.
            if (PersonalityEventTable.tryStealFood(player, event.getItem())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void useItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // There is no item filter here: every completed item use by a server player reaches
            // onPlayerFoodFinish along with the stack.
            PersonalityEventTable.onPlayerFoodFinish(player, event.getItem());
        }
    }

    @SubscribeEvent
    public static void maidInteract(PlayerInteractEvent.EntityInteract event) {
        // Entity interaction fires once per hand, so keeping only the main hand stops
        // onOwnerInteract from running twice for one click.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getTarget() instanceof LivingEntity entity && MaidCompat.isMaid(entity) && event.getEntity() instanceof ServerPlayer player) {
            PersonalityEventTable.onOwnerInteract(player, entity, event.getItemStack());
        }
    }

    @SubscribeEvent
    public static void maidAttacked(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity entity = event.getEntity();
        // Non-maid targets end here, so the attacker and hammer checks run only for hits on maids.
        if (!MaidCompat.isMaid(entity)) return;
        if (event.getSource().m_7639_() instanceof Player attacker) {
            // Hits that InflatableHammerFeature reports as hammer hits are not counted as an
            // attack on the maid.
            if (InflatableHammerFeature.isHammerHit(attacker)) return;
            PersonalityEventTable.onMaidAttacked(entity, attacker);
        }
    }

    @SubscribeEvent
    public static void projectileHit(ProjectileImpactEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Only snowballs and eggs count; arrows and all other projectiles are ignored.
        if (!(event.getProjectile() instanceof Snowball) && !(event.getProjectile() instanceof ThrownEgg)) return;
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.m_82443_() instanceof LivingEntity entity && MaidCompat.isMaid(entity)) {
            // The projectile's owner must be a player, so projectiles with no owner or thrown by
            // mobs trigger nothing.
            if (event.getProjectile().m_19749_() instanceof Player player) PersonalityEventTable.onProjectileHitMaid(entity, player);
        }
    }

    @SubscribeEvent
    public static void ownerHurt(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Only positive damage reaches onOwnerHurt; amounts of zero or less are dropped.
        if (event.getEntity() instanceof ServerPlayer player && !(event.getAmount() <= 0.0F)) PersonalityEventTable.onOwnerHurt(player, event.getSource());
    }
}
