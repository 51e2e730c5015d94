/*
 * Handles vow-bound maids whose owner is absent, driven by NeoForge player logout and login
 * events. On logout, boundMaidsOf scans every loaded level for bound maids whose owner UUID
 * matches the departing player, and each is passed to containVowMaid. That method tries an empty
 * soul slab in the owner's hand first, then a battle device with a free slot. The login sweep
 * gathers bound, non-dormant maids whose owner is neither the joining player nor online, and tries
 * the same containment on any owner entity found by UUID. Anything that cannot be contained gets
 * EternalVowGuard.markIntentionalStore and is then discarded.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;
import cn.ixvemex.touhou_little_maid_personality.item.MonsterBattleDeviceItem;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件驱动的誓约女仆在场处理：
 *
 * <p>主人下线时把全部誓约女仆收回魂符/怪兽战斗仪；收不进去的一律清除。清除前一律标
 * {@link EternalVowGuard#markIntentionalStore}，这类移除不会被回填机制救回来。</p>
 *
 * <p>玩家登录时扫"孤儿女仆"（有 Owner、但主人不在服务器里）——若能找到原主人实体且
 * 身上有可用容器就收回去，否则按上一条自清除。被禁锢者（{@link EternalVow#isDormant}）
 * 跳过。</p>
 */
@EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class EternalVowPresence {

    private static final Logger LOGGER = LoggerFactory.getLogger(EternalVowPresence.class);

    private EternalVowPresence() {}

    /** 主人下线：把她的女仆全部收回魂符/怪兽战斗仪，收不进去的一律自清除。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOwnerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST priority runs this before lower-priority logout handlers, while the player's
        // inventory is still available for storing maids.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // This list is not filtered by isDormant or isMaid, so dormant bound maids are collected
        // here too, unlike in the login sweep.
        List<LivingEntity> maids = boundMaidsOf(server, player.getUUID());
        if (maids.isEmpty()) {
            return;
        }
        int contained = 0;
        int removed = 0;
        for (LivingEntity maid : maids) {
            // Maids already removed are skipped and counted in neither total, though maids.size()
            // in the final log still includes them.
            if (maid.isRemoved()) {
                continue;
            }
            if (containVowMaid(player, maid)) {
                // 已收进主人身上的魂符或怪兽战斗仪
                contained++;
                continue;
            }
            // 收不进容器（没有可用魂符/战斗仪）：标记为主动收纳后清除，
            // 回填机制不会把她救回来。
            EternalVowGuard.markIntentionalStore(maid);
            maid.discard();
            removed++;
            LOGGER.info("[TLMP] 主人 {} 下线：誓约女仆 {}（档案 {}）身上没有可用魂符 / 怪兽战斗仪，"
                    + "已按需求将她自己清除（该移除已标记为主动收纳，不会被回填机制救回来）",
                    player.getUUID(), maid.getUUID(), EternalVowDossier.getDossierId(maid));
        }
        LOGGER.info("[TLMP] 主人 {} 下线收容完成：共 {} 只誓约女仆，收进魂符/战斗仪 {} 只，自清除 {} 只",
                player.getUUID(), maids.size(), contained, removed);
    }

    /**
     * 把一只誓约女仆收进主人身上的可用容器：优先手里的空魂符，
     * 其次有空位的怪兽战斗仪（先背包后饰品栏）。收不进去的由调用方清除。
     */
    private static boolean containVowMaid(ServerPlayer owner, LivingEntity maid) {
        InteractionHand slabHand =
                EternalVow.handHoldingEmptySoulSlab(owner);
        // If the slab store fails, control falls through to the battle device path instead of
        // returning.
        if (slabHand != null && EternalVow.storeMaidIntoSlab(owner, slabHand, maid)) {
            return true;
        }
        // Only EntityMaid instances can go into a battle device, so any other bound LivingEntity
        // without a slab returns false and is discarded by the caller.
        EntityMaid entityMaid = asEntityMaid(maid);
        if (entityMaid == null) {
            return false;
        }
        ItemStack device = findUsableBattleDevice(owner);
        // findUsableBattleDevice returns EMPTY when nothing fits, and the isEmpty check then
        // short-circuits before tryStoreMaid is called.
        return !device.isEmpty() && MonsterBattleDeviceItem.tryStoreMaid(device, entityMaid);
    }

    /** 找主人身上一个"能收下这只女仆"的怪兽战斗仪（有空位），没有返回 EMPTY。 */
    private static ItemStack findUsableBattleDevice(ServerPlayer owner) {
        Item device = TouhouLittleMaidPersonality.MONSTER_BATTLE_DEVICE.get();
        // Slots are scanned in index order and the first matching device with room wins. For
        // example, if slot 3 holds a full device and slot 10 one with space, slot 10 is returned.
        for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
            ItemStack stack = owner.getInventory().getItem(i);
            if (stack.is(device) && MonsterBattleDeviceItem.hasFreeSlot(stack)) {
                return stack;
            }
        }
        // The curios slot is checked only when no inventory device had room, and only the single
        // stack returned here is considered.
        ItemStack curio = CuriosCompat.findEquippedStack(owner, device);
        if (!curio.isEmpty() && MonsterBattleDeviceItem.hasFreeSlot(curio)) {
            return curio;
        }
        return ItemStack.EMPTY;
    }

    private static EntityMaid asEntityMaid(LivingEntity maid) {
        return maid instanceof EntityMaid entityMaid ? entityMaid : null;
    }

    /** 玩家登录：被禁锢者跳过；找出主人不在线的孤儿女仆，收回或清除。 */
    @SubscribeEvent
    public static void onPlayerLoginSweepOwnerless(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // Candidates are collected first and discarded in a second loop, so no entity is removed
        // while getAllEntities is being iterated.
        List<LivingEntity> orphaned = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity maid)) {
                    continue;
                }
                if (!TouhouLittleMaidPersonality.isMaid(maid)
                        || !EternalVow.isBound(maid)
                        || EternalVow.isDormant(maid)) {
                    continue;
                }
                UUID ownerId = PersonalityLogic.ownerUuid(maid);
                if (ownerId == null) {
                    continue;
                }
                // The joining player's own maids are left alone here; her logout handler is what
                // contains them.
                if (ownerId.equals(player.getUUID())) {
                    continue;
                }
                // A maid whose owner is in the online player list is not an orphan and is kept.
                if (server.getPlayerList().getPlayer(ownerId) != null) {
                    continue;
                }
                orphaned.add(maid);
            }
        }
        if (orphaned.isEmpty()) {
            return;
        }
        for (LivingEntity maid : orphaned) {
            ServerPlayer offlineOwner = null;
            String ownerName = "unknown";
            // The owner UUID is read again because the first loop kept only the entities; it was
            // non-null when the maid was collected.
            UUID ownerId = PersonalityLogic.ownerUuid(maid);
            // 主人是别的玩家且不在线：尝试在各维度里找到他的实体
            if (ownerId != null) {
                ownerName = ownerId.toString();
                // offlineOwner is set only if the entity found for this UUID is a ServerPlayer.
                // Otherwise the maid falls into the discard branch.
                Entity ownerEntity = findEntityById(server, ownerId);
                if (ownerEntity instanceof ServerPlayer found) {
                    offlineOwner = found;
                }
            }
            if (offlineOwner != null && containVowMaid(offlineOwner, maid)) {
                // 找到主人实体且他身上有可用容器（魂符/怪兽战斗仪）——已收进去
                LOGGER.info("[TLMP] 登录补扫：离线主人 {} 的誓约女仆 {}（档案 {}）已被收进他身上的物品",
                        ownerName, maid.getUUID(), EternalVowDossier.getDossierId(maid));
            } else {
                // 主人不在服务器里、身上也无法收容：标记为主动收纳后清除实体
                EternalVowGuard.markIntentionalStore(maid);
                maid.discard();
                LOGGER.info("[TLMP] 登录补扫：主人 {} 不在服务器里且身上无法收容，"
                                + "誓约女仆 {}（档案 {}）已自己清除（该移除已标记为主动收纳，不会被回填机制救回来）",
                        ownerName, maid.getUUID(), EternalVowDossier.getDossierId(maid));
            }
        }
    }

    /**
     * Returns an empty list when either argument is null. Matching uses equals on the stored owner
     * UUID, so maids without an owner never match.
     */
    private static List<LivingEntity> boundMaidsOf(MinecraftServer server, UUID ownerId) {
        List<LivingEntity> found = new ArrayList<>();
        if (server == null || ownerId == null) {
            return found;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity maid)) {
                    continue;
                }
                if (!EternalVow.isBound(maid)) {
                    continue;
                }
                if (ownerId.equals(PersonalityLogic.ownerUuid(maid))) {
                    found.add(maid);
                }
            }
        }
        return found;
    }

    /**
     * Levels are checked in getAllLevels order and the first hit is returned. The result is null
     * when no level holds the UUID.
     */
    private static Entity findEntityById(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
