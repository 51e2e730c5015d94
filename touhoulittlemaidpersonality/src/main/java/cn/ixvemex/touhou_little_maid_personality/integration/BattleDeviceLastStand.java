package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.item.MonsterBattleDeviceItem;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Last-stand rescue for the monster battle device. When an owned maid would die while her online
 * owner carries a device with a free slot, her health is reset to {@link #LOCKED_HEALTH_RATIO} of
 * her max HP (at least 1) and she is stored in the device; if storing succeeds, the death is
 * cancelled and the owner is notified.
 *
 * <p>Both the main inventory and any Curios slot are scanned for a usable device, through
 * {@link CuriosCompat#findEquippedStack(ServerPlayer, Item)}.</p>
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class BattleDeviceLastStand {
    /** Fraction of max HP the maid is left with after being rescued. */
    private static final float LOCKED_HEALTH_RATIO = 0.2F;

    /** Re-entrancy guard: maids currently being rescued. */
    private static final Set<UUID> HANDLING = new HashSet<>();

    /**
     * Static holder for event handlers; never instantiated.
     */
    private BattleDeviceLastStand() {
    }

    /**
     * Runs at highest priority so the maid can be stored before lower-priority listeners act on
     * the death; a death another listener already cancelled is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        // Storing the maid and messaging the owner only make sense on the server.
        if (maid.level().isClientSide()) {
            return;
        }
        UUID ownerId = PersonalityLogic.ownerUuid(maid);
        if (ownerId == null) {
            return;
        }
        MinecraftServer server = maid.level().getServer();
        if (server == null) {
            return;
        }
        // The owner must be online and alive; an offline owner's inventory is not searched.
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
        if (owner == null || !owner.isAlive()) {
            return;
        }
        ItemStack device = findUsableDevice(owner);
        if (device.isEmpty()) {
            return;
        }
        // add returns false if this maid is already mid-rescue, so a death raised again during
        // storing does not start a second rescue.
        if (!HANDLING.add(maid.getUUID())) {
            return;
        }
        // The finally block always releases the guard, whether storing succeeds, fails or throws.
        try {
            // Take the name before the maid is stored.
            Component name = maid.getDisplayName();

            // Set health directly before storing her.
            float previousHealth = maid.getHealth();
            maid.setHealth(Math.max(1.0F, maid.getMaxHealth() * LOCKED_HEALTH_RATIO));
            // If storing fails the death goes ahead, with the health set above undone.
            if (!MonsterBattleDeviceItem.tryStoreMaid(device, maid)) {
                maid.setHealth(previousHealth);
                return;
            }
            event.setCanceled(true);
            owner.sendSystemMessage(Component.translatable(
                    "message.touhou_little_maid_personality.battle_device_down", name));
        } finally {
            HANDLING.remove(maid.getUUID());
        }
    }

    /**
     * Returns the first device with a free slot, searching the main inventory in slot order before
     * Curios, or EMPTY if none qualifies.
     */
    private static ItemStack findUsableDevice(ServerPlayer owner) {
        Item item = TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get();
        for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
            ItemStack stack = owner.getInventory().getItem(i);
            if (stack.is(item) && MonsterBattleDeviceItem.hasFreeSlot(stack)) {
                return stack;
            }
        }
        ItemStack curio = CuriosCompat.findEquippedStack(owner, item);
        if (!curio.isEmpty() && MonsterBattleDeviceItem.hasFreeSlot(curio)) {
            return curio;
        }
        return ItemStack.EMPTY;
    }
}
