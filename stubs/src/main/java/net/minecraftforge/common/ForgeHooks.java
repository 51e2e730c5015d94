// Stand-in for Forge's hooks: the host calls these where the game would post a Forge event. Each builds the event,
// posts it on the game bus (or, while mods load, on the mod's bus) and returns what the caller goes on with.
package net.minecraftforge.common;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.neoforged.bus.api.IEventBus;

import java.util.Collection;
import java.util.List;

public final class ForgeHooks {
    private ForgeHooks() {
    }

    private static <T extends Event> T post(T event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    // ---- mod loading, on the mod's own bus ----

    /** Posts a RegisterEvent for each of Forge's registries, so the mod's deferred registers fill them. */
    public static void onRegisterEntries(IEventBus modBus) {
        for (IForgeRegistry<?> registry : IForgeRegistry.all()) {
            modBus.post(new RegisterEvent(registry.registry()));
        }
    }

    public static void onCommonSetup(IEventBus modBus) {
        modBus.post(new FMLCommonSetupEvent());
    }

    public static void onClientSetup(IEventBus modBus) {
        modBus.post(new FMLClientSetupEvent());
    }

    // ---- server and ticks ----

    public static void onServerStarted(MinecraftServer server) {
        post(new ServerStartedEvent(server));
    }

    public static void onServerStopping(MinecraftServer server) {
        post(new ServerStoppingEvent(server));
    }

    public static void onServerStopped(MinecraftServer server) {
        post(new ServerStoppedEvent(server));
    }

    public static void onServerTick(MinecraftServer server, TickEvent.Phase phase) {
        post(new TickEvent.ServerTickEvent(phase, server));
    }

    public static void onLevelTick(Level level, TickEvent.Phase phase) {
        post(new TickEvent.LevelTickEvent(phase, level));
    }

    public static void onPlayerTick(Player player, TickEvent.Phase phase) {
        post(new TickEvent.PlayerTickEvent(phase, player));
    }

    public static void onClientTick(TickEvent.Phase phase) {
        post(new TickEvent.ClientTickEvent(phase));
    }

    /** Before a living entity's tick; returns whether the tick goes on. */
    public static boolean onLivingTick(LivingEntity entity) {
        // Returns true when the tick goes on, unlike Forge's hook, which returns true when the
        // event was cancelled.
        return !post(new LivingEvent.LivingTickEvent(entity)).isCanceled();
    }

    // ---- levels and blocks ----

    /** Before an entity is added to a level; returns whether it is added. */
    public static boolean onEntityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        return !post(new EntityJoinLevelEvent(entity, level, loadedFromDisk)).isCanceled();
    }

    /** After an entity is taken out of its level. */
    public static void onEntityLeaveLevel(Entity entity) {
        post(new EntityLeaveLevelEvent(entity));
    }

    /** The modifiers a stack gives in a slot, as Forge's handlers add them. */
    public static java.util.List<net.minecraftforge.event.ItemAttributeModifierEvent.Added> getAttributeModifiers(
            ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot) {
        return post(new net.minecraftforge.event.ItemAttributeModifierEvent(stack, slot)).getAdded();
    }

    // ---- damage, death and drops ----

    /** Before an attack lands on a living entity; returns whether it goes on. */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        return !post(new LivingAttackEvent(entity, source, amount)).isCanceled();
    }

    /** Before armour: returns the damage to go on with, 0 when a listener cancelled it. */
    public static float onLivingHurt(LivingEntity entity, DamageSource source, float amount) {
        LivingHurtEvent event = post(new LivingHurtEvent(entity, source, amount));
        return event.isCanceled() ? 0.0F : event.getAmount();
    }

    /** After armour, before health: returns the damage to take, 0 when a listener cancelled it. */
    public static float onLivingDamage(LivingEntity entity, DamageSource source, float amount) {
        LivingDamageEvent event = post(new LivingDamageEvent(entity, source, amount));
        return event.isCanceled() ? 0.0F : event.getAmount();
    }

    /** When a living entity dies; returns whether the death goes on. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        // Returns true when the death goes on, unlike Forge's hook, which returns true when it was
        // cancelled.
        return !post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** With the drops of a dead entity, which listeners may change; returns whether they are dropped. */
    public static boolean onLivingDrops(LivingEntity entity, Collection<ItemEntity> drops) {
        // Returns true when the drops go ahead, unlike Forge's hook, which returns true when they
        // were cancelled.
        return !post(new LivingDropsEvent(entity, drops)).isCanceled();
    }

    /** Returns the amount to heal, 0 when a listener cancelled it. */
    public static float onLivingHeal(LivingEntity entity, float amount) {
        LivingHealEvent event = post(new LivingHealEvent(entity, amount));
        return event.isCanceled() ? 0.0F : event.getAmount();
    }

    /** Returns the target the mob takes: the new one, or the current one when a listener cancelled the change. */
    public static LivingEntity onLivingChangeTarget(LivingEntity mob, LivingEntity current, LivingEntity newTarget) {
        return post(new LivingChangeTargetEvent(mob, newTarget)).isCanceled() ? current : newTarget;
    }

    // ---- using items ----

    /** Returns the use duration to start with, or -1 when a listener cancelled the use. */
    public static int onItemUseStart(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent event = post(new LivingEntityUseItemEvent.Start(entity, item, duration));
        return event.isCanceled() ? -1 : event.getDuration();
    }

    /** Returns the stack the entity holds after the use. */
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        return post(new LivingEntityUseItemEvent.Finish(entity, item, duration, result)).getResultStack();
    }

    // ---- players ----

    public static void onPlayerLoggedIn(Player player) {
        post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** When a new player entity takes the place of the old one. */
    public static void onPlayerClone(Player newPlayer, Player original) {
        post(new PlayerEvent.Clone(newPlayer, original));
    }

    /** Returns null when the interaction goes on, or what it returns when a listener cancelled it. */
    public static InteractionResult onEntityInteract(Player player, Entity target, InteractionHand hand) {
        return cancellationResult(post(new PlayerInteractEvent.EntityInteract(player, hand, target)));
    }

    /** Returns null when the use goes on, or what it returns when a listener cancelled it. */
    public static InteractionResult onRightClickItem(Player player, InteractionHand hand) {
        return cancellationResult(post(new PlayerInteractEvent.RightClickItem(player, hand)));
    }

    private static InteractionResult cancellationResult(PlayerInteractEvent event) {
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Before a player attacks an entity; returns whether the attack goes on. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        // Only the event decides here. Forge also lets the main-hand item's onLeftClickEntity stop
        // the attack.
        return !post(new AttackEntityEvent(player, target)).isCanceled();
    }

    /**
     * When the anvil's inputs change. The caller reads the returned event: cancelled means no result; an output
     * set by a listener replaces the vanilla result, with its cost and material cost; otherwise vanilla goes on.
     */
    public static AnvilUpdateEvent onAnvilChange(ItemStack left, ItemStack right, int baseCost) {
        return post(new AnvilUpdateEvent(left, right, baseCost));
    }

    // ---- client input ----

    /** Returns true when a handler cancelled the projectile's hit. */
    public static boolean onProjectileImpact(net.minecraft.world.entity.projectile.Projectile projectile,
                                             net.minecraft.world.phys.HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.ProjectileImpactEvent(projectile, ray)).isCanceled();
    }

    /** After registration: each mod gives its entity types their attribute tables. */
    public static void onEntityAttributeCreation(IEventBus modBus) {
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent());
    }

    /** After a tab's own items: every mod may add to it. */
    public static void onBuildCreativeTabContents(net.minecraft.world.item.CreativeModeTab tab,
                                                  net.minecraft.world.item.CreativeModeTab.Output output) {
        net.neoforged.fml.loading.StandInServer.mods().values().forEach(container -> container.getEventBus()
                .post(new net.minecraftforge.event.BuildCreativeModeTabContentsEvent(tab, output)));
    }
}
