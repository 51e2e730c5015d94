// Stand-in for NeoForge's hooks: the points where the game posts NeoForge's events on the game bus.
package net.neoforged.neoforge.common;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import java.util.Collection;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Returns the damage to go on with, or a negative value when the damage was cancelled. */
    public static float onLivingIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
        return event.isCanceled() ? -1.0F : event.getAmount();
    }

    public static float onLivingDamagePre(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, new DamageContainer(source, amount))).getNewDamage();
    }

    public static void onLivingDamagePost(LivingEntity entity, DamageSource source, float amount) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, new DamageContainer(source, amount)));
    }

    /** Returns true when a handler cancelled the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** Returns true when a handler cancelled the drops. */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        return NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops)).isCanceled();
    }

    /** Returns false when a handler kept the entity out of the level. */
    public static boolean onEntityJoinLevel(Entity entity, Level level) {
        return !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, false)).isCanceled();
    }

    public static boolean canApplyEffect(LivingEntity entity, MobEffectInstance effect) {
        return NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(entity, effect)).getApplicationResult();
    }

    public static void onEffectAdded(LivingEntity entity, MobEffectInstance effect) {
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(entity, effect));
    }

    /** Returns the target to set, or null when the change was cancelled. */
    public static LivingEntity onChangeTarget(LivingEntity entity, LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(entity, target));
        return event.isCanceled() ? entity instanceof net.minecraft.world.entity.Mob mob ? mob.getTarget() : null
                : event.getNewAboutToBeSetTarget();
    }

    /** Returns the use duration, or a negative value when the use was cancelled. */
    public static int onItemUseStart(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(entity, item, duration));
        return event.isCanceled() ? -1 : event.getDuration();
    }

    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(entity, item, duration, result)).getResultStack();
    }

    /** Returns false when a handler cancelled the attack. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    /** Returns the result a handler cancelled the interaction with, or null to go on. */
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }
}
