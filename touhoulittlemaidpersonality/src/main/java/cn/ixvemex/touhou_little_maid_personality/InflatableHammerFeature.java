package cn.ixvemex.touhou_little_maid_personality;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

/**
 * The inflatable hammer's mechanics:
 * <ul>
 *   <li>a hit on a maid by a player holding the hammer deals no damage;</li>
 *   <li>an item combined with the hammer at the anvil gets a "struck" NBT flag, and a player holding a struck item cannot
 *       hurt a maid.</li>
 * </ul>
 * The main class registers the handlers through {@link #register()}.
 */
public final class InflatableHammerFeature {
    /**
     * The struck-item NBT flag key.
     */
    public static final String KEY_HAMMER_STRUCK = "TLMP_HammerStruck";
    /**
     * The anvil charges these once per strike: one level and one hammer from the right slot.
     */
    private static final int ANVIL_LEVEL_COST = 1;
    private static final int ANVIL_MATERIAL_COST = 1;

    private InflatableHammerFeature() {
    }

    /** Registers the handlers below on the game bus. */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(InflatableHammerFeature.class);
    }

    /**
     * Server side: true when the victim is a maid and the damage comes from a player holding the hammer.
     */
    public static boolean isHammerMaidHit(Entity victim, DamageSource source) {
        return victim instanceof LivingEntity maid && !maid.level().isClientSide()
                && TouhouLittleMaidPersonality.isMaid(maid) && isHammerHit(source.getEntity());
    }

    /**
     * Server side: true when a player holding the hammer attacks a maid.
     */
    public static boolean isHammerMaidSwing(Player attacker, Entity target) {
        return !attacker.level().isClientSide() && target instanceof LivingEntity maid
                && TouhouLittleMaidPersonality.isMaid(maid) && isHoldingHammer(attacker);
    }

    /**
     * Whether the player is holding the inflatable hammer in the main hand.
     */
    public static boolean isHoldingHammer(Player player) {
        return player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get());
    }

    /**
     * Whether the attacker is a player holding the hammer.
     */
    public static boolean isHammerHit(Entity attacker) {
        return attacker instanceof Player player && isHoldingHammer(player);
    }

    /**
     * Whether an item stack bears the struck flag (an empty stack has none).
     */
    public static boolean isStruckItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        CompoundTag customData = stack.m_41783_();
        return customData != null && customData.m_128471_(KEY_HAMMER_STRUCK);
    }

    /**
     * Whether the attacker is a player holding a struck item in either hand.
     */
    public static boolean isStruckWeaponHit(Entity attacker) {
        // Either hand counts, unlike the hammer check, which looks at the main hand only.
        return attacker instanceof Player player && (isStruckItem(player.m_21120_(InteractionHand.MAIN_HAND))
                || isStruckItem(player.m_21120_(InteractionHand.OFF_HAND)));
    }

    /**
     * Server side, highest priority: cancels damage to a maid dealt by a player holding the hammer.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidHurtByHammer(LivingHurtEvent event) {
        // Runs on the server only; the client-side level returns early.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
            return;
        }
        // The causing entity is used, so the cause may be null; isHammerHit then returns false via
        // instanceof.
        if (!isHammerHit(event.getSource().m_7639_())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Server side, highest priority: cancels a player's melee attack on a maid while holding a struck item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttackStruck(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Non-living targets are skipped, since isMaid takes a living entity here.
        if (!(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(target)) {
            return;
        }
        if (!isStruckWeaponHit(event.getEntity())) {
            return;
        }
        event.setCanceled(true);
    }

    /**
     * Server side, highest priority: cancels any attack on a maid whose source entity is a player holding a struck item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidAttackedByStruck(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (!TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
            return;
        }
        // Covers damage that bypasses the melee event, such as a projectile whose causing entity
        // is the player.
        if (isStruckWeaponHit(event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority: with the hammer in the right slot, the output is a copy of the left item flagged as struck, costing one
     * level and one hammer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        // Lowest priority so this output overrides any earlier handler that set one for the same
        // inputs.
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (left.m_41619_() || !right.m_150930_(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
            return;
        }
        // The hammer itself and items already struck or marked (MaidMissFeature) are not flagged again.
        if (left.m_150930_(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get()) || isStruckItem(left) || MaidMissFeature.hasMark(left)) {
            return;
        }
        // A copy, so the left input stack is not flagged before the player takes the result.
        ItemStack out = left.m_41777_();
        out.m_41784_().m_128379_(KEY_HAMMER_STRUCK, true);
        event.setOutput(out);
        event.setCost(ANVIL_LEVEL_COST);
        event.setMaterialCost(ANVIL_MATERIAL_COST);
    }

    /**
     * When a struck item is taken from an anvil whose inputs are an unstruck item and the hammer, the player gets one
     * experience level back.
     */
    @SubscribeEvent
    public static void onStruckTaken(AnvilRepairEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (!isStruckItem(event.getOutput())) {
            return;
        }
        // The refund applies only when the open menu is an anvil; struck items crafted elsewhere
        // get nothing.
        if (!(player.f_36096_ instanceof AnvilMenu anvil)) {
            return;
        }
        ItemStack input = anvil.m_38853_(0).m_7993_();
        ItemStack addition = anvil.m_38853_(1).m_7993_();
        // Slots are read at the moment of taking; if they no longer hold an unstruck item and the
        // hammer, no level comes back.
        if (!input.m_41619_() && !isStruckItem(input)) {
            if (addition.m_150930_(TouhouLittleMaidPersonality.INFLATABLE_HAMMER.get())) {
                // Gives back one of the levels charged by ANVIL_LEVEL_COST.
                player.m_6749_(1);
            }
        }
    }

    /**
     * Adds a gray "struck" line to the tooltip of struck items.
     */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!isStruckItem(event.getItemStack())) {
            return;
        }
        event.getToolTip().add(Component.m_237115_("item.touhou_little_maid_personality.hammer_struck.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
