/*
 * A three-slot item that turns owned maid entities into NBT entries on its stack and later spawns
 * them back. Each entry holds a slot index, the maid's display name as JSON, and her saved entity
 * data with stats frozen in. The entries sit in a list on the stack's custom tag next to an
 * integer mode. The mode picks what capture and release act on: values 0 to 2 are single slots, 3
 * is all slots and 4 is remote recall. Captures end by marking the maid as an intentional store
 * before discarding her, and releases rebuild the entity and queue her stats for restore.
 */
package cn.ixvemex.touhou_little_maid_personality.item;

import cn.ixvemex.touhou_little_maid_personality.EternalVowGuard;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.VowStorageLock;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Monster Battle Device — three capture slots that hold recorded maids.
 *
 *  - sneak + right-click: cycle mode (Slot 1/2/3 → All → Remote)
 *  - right-click a maid: capture into the selected slot in per-slot mode, otherwise the first empty slot
 *  - right-click ground: release the selected slot's maid (or all) back into the world
 *  - right-click air: print a status line
 *  - Remote mode: right-click recalls nearby owned maids into free slots
 */
public class MonsterBattleDeviceItem extends Item {
    /**
     * Mode and the entry list are keys on the stack's tag; Slot, Name and Data are keys inside
     * each entry of that list.
     */
    private static final String K_MODE = "DeviceMode";
    private static final String K_MAIDS = "DeviceMaids";
    private static final String K_SLOT = "Slot";
    private static final String K_NAME = "Name";
    private static final String K_DATA = "Data";
    /**
     * Slot indices run from 0 to CAPACITY - 1, and the two special modes are numbered just past
     * them, so cycleMode wraps modulo CAPACITY + 2 (five modes when capacity is 3).
     */
    private static final int CAPACITY = 3;
    private static final int MODE_ALL = CAPACITY;
    private static final int MODE_REMOTE = CAPACITY + 1;

    /**
     * Registry id that releaseAt uses to create a fresh maid entity before loading the stored data
     * into it.
     */
    private static final ResourceLocation MAID_TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid");

    public MonsterBattleDeviceItem(Properties properties) {
        super(properties);
    }

    /** Right-click an owned maid to capture it. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only maids are handled here; any other entity passes so the default interaction still
        // runs.
        if (!(target instanceof EntityMaid maid)) {
            return InteractionResult.PASS;
        }

        Level level = maid.level();
        // Capture edits the stack and discards the entity, so it runs only on the server and the
        // client passes.
        if (level.isClientSide()) {
            return InteractionResult.PASS;
        }
        UUID ownerUuid = maid.getOwnerUUID();
        // A maid with no owner is ignored silently, while a maid owned by someone else triggers a
        // red action-bar message.
        if (ownerUuid == null) {
            return InteractionResult.PASS;
        }
        if (!ownerUuid.equals(player.getUUID())) {
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.not_owner")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return InteractionResult.PASS;
        }

        // tagOf can return null for a stack with no data yet, so a new empty tag is used; getList
        // then gives an empty list and getInt gives mode 0 (Slot 1).
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) tag = new CompoundTag();
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);

        int mode = tag.getInt(K_MODE);
        // Per-slot mode captures into the selected slot; All/Remote modes use the first empty slot.
        int targetSlot = mode == MODE_ALL || mode == MODE_REMOTE ? firstEmptySlot(maids) : mode;

        // firstEmptySlot returns -1 once slots 0, 1 and 2 all hold entries; SUCCESS is still
        // returned so the click is used up by the message.
        if (targetSlot < 0) {
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.full")
                            .withStyle(ChatFormatting.GOLD),
                    true
            );
            return InteractionResult.SUCCESS;
        }
        // In per-slot mode the chosen slot may already be taken, and capture is refused rather
        // than overwritten; the message shows the slot 1-based, so index 1 appears as 2.
        if (findEntry(maids, targetSlot) != null) {
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.occupied", targetSlot + 1)
                            .withStyle(ChatFormatting.GOLD),
                    true
            );
            return InteractionResult.SUCCESS;
        }

        // The name is read before the entity is discarded so the confirmation message can still
        // use it.
        Component maidName = maid.getDisplayName();
        // The entry is written before discard so the saved data reflects the live entity.
        writeSlot(stack, tag, maids, maid, targetSlot);
        // Capture is voluntary — mark it so the Vow guard lets the entity be discarded.
        EternalVowGuard.markIntentionalStore(maid);
        maid.discard();

        player.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.4F);
        player.displayClientMessage(
                Component.translatable("touhou_little_maid_personality.message.battle_device.stored", maidName, targetSlot + 1)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
        return InteractionResult.SUCCESS;
    }

    /** Writes a capture entry for {@code maid} into {@code slot} and flushes the updated capture NBT to the stack. */
    private static void writeSlot(ItemStack stack, CompoundTag tag, ListTag maids, EntityMaid maid, int slot) {
        // The entry stores the slot index, the display name serialized with the level's registry
        // access, and the entity's full save without its type id.
        CompoundTag entry = new CompoundTag();
        entry.putInt(K_SLOT, slot);
        entry.putString(K_NAME, Component.Serializer.toJson(maid.getDisplayName(), maid.level().registryAccess()));
        CompoundTag maidData = maid.saveWithoutId(new CompoundTag());
        // Stats are added into the saved data here so they travel with the entry and can be
        // restored on release.
        MaidStatsStore.freezeIntoStoredData(maidData, maid);
        entry.put(K_DATA, maidData);
        // The caller's list is changed in place, put back under the list key, and merged into the
        // stack's data; merging replaces the old list while keeping the mode key.
        maids.add(entry);

        tag.put(K_MAIDS, maids);
        TouhouLittleMaidPersonality.editTag(stack, t -> t.merge(tag));
    }

    /** {@code true} when the capture device still has at least one empty maid slot (empty/unset NBT counts as free). */
    public static boolean hasFreeSlot(ItemStack stack) {
        // A null or empty stack has no slots, while a stack with no tag yet has all three slots
        // free.
        if (stack == null || stack.isEmpty()) return false;
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) return true;
        return firstEmptySlot(tag.getList(K_MAIDS, Tag.TAG_COMPOUND)) >= 0;
    }

    /** Stores {@code maid} into the first empty slot of the device stack and discards the entity. Returns {@code false} when full. */
    public static boolean tryStoreMaid(ItemStack stack, EntityMaid maid) {
        if (stack == null || stack.isEmpty() || maid == null) return false;
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) tag = new CompoundTag();
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        // The stack's mode is ignored here; the maid always goes to the lowest free slot, and she
        // is marked and discarded only after her entry is written.
        int slot = firstEmptySlot(maids);
        if (slot < 0) return false;
        writeSlot(stack, tag, maids, maid, slot);
        EternalVowGuard.markIntentionalStore(maid);
        maid.discard();
        return true;
    }

    /** Stores {@code maid} into the first empty slot, alive (health at least 1), without removing her. Returns the slot, or -1 when full. */
    public static int recallInto(ItemStack stack, EntityMaid maid) {
        if (stack == null || stack.isEmpty() || maid == null) return -1;
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) tag = new CompoundTag();
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        int slot = firstEmptySlot(maids);
        if (slot < 0) return -1;
        // Health below 1 is raised to 1 before saving, so the stored data describes a living maid;
        // unlike capture, the entity is neither marked nor discarded here.
        if (maid.getHealth() < 1.0F) maid.setHealth(1.0F);
        writeSlot(stack, tag, maids, maid, slot);
        return slot;
    }

    /** {@code true} when the stack is the given device (any item if {@code device} is null) and one of its slots stores {@code playerId}'s Vow maid. */
    public static boolean holdsStoredVowMaid(ItemStack stack, Item device, UUID playerId) {
        if (stack == null || stack.isEmpty() || playerId == null) return false;
        // A null device skips the item check, so any stack carrying device-style data is scanned.
        if (device != null && !stack.is(device)) return false;
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) return false;
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        // Every entry is checked whatever its slot, and the vow ownership test runs on each
        // entry's saved entity data.
        for (int i = 0; i < maids.size(); i++) {
            CompoundTag entry = maids.getCompound(i);
            if (TouhouLittleMaidPersonality.storedMaidDataVowBelongsTo(entry.getCompound(K_DATA), playerId)) {
                return true;
            }
        }
        return false;
    }

    /** Shift + Use on a block: cycle the mode. Use: release the current slot's maid (or all), or recall in Remote mode. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        // The client reports success without touching the stack; all the work below happens on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = context.getItemInHand();
        // Sneak-use on a block cycles the mode, the same as sneak-use in the air through use.
        if (player.isShiftKeyDown()) {
            cycleMode(stack, player);
            return InteractionResult.SUCCESS;
        }

        CompoundTag tag = Objects.requireNonNullElseGet(TouhouLittleMaidPersonality.tagOf(stack), CompoundTag::new);
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        int mode = tag.getInt(K_MODE);

        // Remote mode ignores the clicked block and recalls around the player instead.
        if (mode == MODE_REMOTE) {
            remoteRecall(stack, player);
            return InteractionResult.SUCCESS;
        }

        if (mode == MODE_ALL) {
            // All mode with nothing stored passes and leaves the stack alone.
            if (maids.isEmpty()) return InteractionResult.PASS;
            // Each entry is released in turn, and an entry whose spawn fails goes into the new
            // list, so its stored maid stays on the device.
            ListTag remaining = new ListTag();
            for (int i = 0; i < maids.size(); i++) {
                CompoundTag entry = maids.getCompound(i);
                if (!releaseAt(level, context, entry, player)) remaining.add(entry);
            }
            tag.put(K_MAIDS, remaining);
            TouhouLittleMaidPersonality.editTag(stack, t -> t.merge(tag));
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.released_all")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true
            );
            return InteractionResult.SUCCESS;
        }

        // In per-slot mode the mode value is the slot index; an empty slot or a failed spawn
        // passes and leaves the data unchanged.
        CompoundTag entry = findEntry(maids, mode);
        if (entry == null) return InteractionResult.PASS;
        if (!releaseAt(level, context, entry, player)) return InteractionResult.PASS;
        // The entry is removed by its own Slot value, which matches the mode because findEntry
        // picked it that way.
        removeEntry(maids, entry.getInt(K_SLOT));
        tag.put(K_MAIDS, maids);
        TouhouLittleMaidPersonality.editTag(stack, t -> t.merge(tag));
        player.displayClientMessage(
                Component.translatable("touhou_little_maid_personality.message.battle_device.released", entryName(entry))
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only the main hand on the server acts, so one click runs the logic once.
        if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(player.getItemInHand(hand));
        }
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            cycleMode(stack, player);
            return InteractionResultHolder.consume(stack);
        }
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) tag = new CompoundTag();
        if (tag.getInt(K_MODE) == MODE_REMOTE) {
            remoteRecall(stack, player);
            return InteractionResultHolder.success(stack);
        }
        // The status line shows the current mode name and how many entries are stored.
        player.displayClientMessage(
                Component.translatable(
                        "touhou_little_maid_personality.message.battle_device.status",
                        modeName(tag.getInt(K_MODE)),
                        tag.getList(K_MAIDS, Tag.TAG_COMPOUND).size()
                ).withStyle(ChatFormatting.AQUA),
                true
        );
        return InteractionResultHolder.success(stack);
    }

    /** Advances to the next mode (Slot 1 -> 2 -> 3 -> All -> Remote -> Slot 1). */
    private static void cycleMode(ItemStack stack, Player player) {
        CompoundTag tag = Objects.requireNonNullElseGet(TouhouLittleMaidPersonality.tagOf(stack), CompoundTag::new);
        // Example: mode 4 (Remote) gives (4 + 1) % 5 = 0, which is Slot 1; a stack with no mode
        // key reads 0, so its first press selects Slot 2.
        int next = (tag.getInt(K_MODE) + 1) % (CAPACITY + 2);
        tag.putInt(K_MODE, next);
        TouhouLittleMaidPersonality.editTag(stack, t -> t.merge(tag));
        player.displayClientMessage(
                Component.translatable("touhou_little_maid_personality.message.battle_device.mode_switch", modeName(next))
                        .withStyle(ChatFormatting.AQUA),
                true
        );
    }

    /**
     * Slot modes are shown 1-based, so mode 0 reads as slot 1.
     */
    private static Component modeName(int mode) {
        if (mode == MODE_REMOTE) {
            return Component.translatable("item.touhou_little_maid_personality.monster_battle_device.mode.remote");
        }
        return mode == MODE_ALL
                ? Component.translatable("item.touhou_little_maid_personality.monster_battle_device.mode.all")
                : Component.translatable("item.touhou_little_maid_personality.monster_battle_device.mode.slot", mode + 1);
    }

    /** Captures every owned maid within ~2 chunks of the player into free slots (nearest first). */
    private static void remoteRecall(ItemStack stack, Player player) {
        Level level = player.level();
        CompoundTag tag = Objects.requireNonNullElseGet(TouhouLittleMaidPersonality.tagOf(stack), CompoundTag::new);
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        // If the device is already full, the search is skipped and only the full message is shown.
        if (firstEmptySlot(maids) < 0) {
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.full")
                            .withStyle(ChatFormatting.GOLD),
                    true
            );
            return;
        }

        // Shifting block coordinates right by 4 gives chunk coordinates; the box spans chunks cx -
        // 2 to cx + 2, which is 80 blocks on each side, over the whole build height with one block
        // of margin. Example: x = 37 gives cx = 2, so the box runs from x 0 to x 80.
        int cx = player.blockPosition().getX() >> 4;
        int cz = player.blockPosition().getZ() >> 4;
        AABB box = new AABB(
                (cx - 2) * 16.0, level.getMinBuildHeight() - 1.0, (cz - 2) * 16.0,
                (cx + 3) * 16.0, level.getMaxBuildHeight() + 1.0, (cz + 3) * 16.0
        );

        // Only maids whose owner matches the player are collected, and they are sorted by squared
        // distance so the nearest ones fill the free slots first.
        List<EntityMaid> targets = level.getEntitiesOfClass(
                EntityMaid.class, box,
                m -> m.getOwnerUUID() != null && m.getOwnerUUID().equals(player.getUUID())
        );
        targets.sort(Comparator.comparingDouble(m -> m.distanceToSqr(player)));

        int stored = 0;
        for (EntityMaid maid : targets) {
            // The free slot is looked up again on every pass because the list grows; once it is
            // full the loop stops and the farther maids stay in the world.
            int free = firstEmptySlot(maids);
            if (free < 0) break;
            CompoundTag entry = new CompoundTag();
            entry.putInt(K_SLOT, free);
            entry.putString(K_NAME, Component.Serializer.toJson(maid.getDisplayName(), maid.level().registryAccess()));
            CompoundTag maidData = maid.saveWithoutId(new CompoundTag());
            // Snapshot the maid's stats into the save data before the entity is removed.
            MaidStatsStore.freezeIntoStoredData(maidData, maid);
            entry.put(K_DATA, maidData);
            maids.add(entry);
            tag.put(K_MAIDS, maids);
            // The stack is written after each capture, so it already holds the maid's entry before
            // that maid is discarded.
            TouhouLittleMaidPersonality.editTag(stack, t -> t.merge(tag));
            EternalVowGuard.markIntentionalStore(maid);
            maid.discard();
            stored++;
        }

        if (stored == 0) {
            player.displayClientMessage(
                    Component.translatable("touhou_little_maid_personality.message.battle_device.remote_none")
                            .withStyle(ChatFormatting.GRAY),
                    true
            );
            return;
        }
        player.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.4F);
        player.displayClientMessage(
                Component.translatable("touhou_little_maid_personality.message.battle_device.recalled", stored)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
    }

    /** Spawns the stored maid at the clicked spot; slot index keeps simultaneous releases apart. */
    private static boolean releaseAt(Level level, UseOnContext context, CompoundTag entry, Player player) {
        CompoundTag data = entry.getCompound(K_DATA);
        // A missing or empty data compound fails the release, so the caller keeps the entry.
        if (data.isEmpty()) return false;
        // Stored velocity and air supply are removed before loading, so the released maid starts
        // with the defaults for these.
        data.remove("Motion");
        data.remove("Air");

        // The entity type is looked up by id, and the instanceof check below rejects a null or
        // non-maid result from create.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(MAID_TYPE_ID);
        if (type == null) return false;

        Entity spawned = type.create(level);
        if (!(spawned instanceof EntityMaid maid)) return false;
        try {
            // Loading restores the stored UUID, which is why the pending stat restore is keyed on
            // maid.getUUID() after load; any runtime exception in these steps fails the release
            // before anything spawns.
            maid.load(data);
            // Queue the stored stats for restore and release the vow storage lock.
            MaidStatsStore.markPendingRestore(data, maid.getUUID(), level.getGameTime());
            VowStorageLock.releaseFromEntityNbt(data, level.getServer());
        } catch (RuntimeException e) {
            return false;
        }

        // The slot is clamped to the range 0 to 2, and the x offset (slot - 1) * 0.8 puts slot 0
        // at -0.8, slot 1 at 0 and slot 2 at +0.8, so maids released together in All mode don't
        // overlap.
        int slot = Math.max(0, Math.min(CAPACITY - 1, entry.getInt(K_SLOT)));
        // The anchor is the centre of the block next to the clicked face, so the maid appears on
        // the clicked side rather than inside the block.
        Vec3 anchor = context.getClickedPos().relative(context.getClickedFace()).getCenter();
        maid.setPos(anchor.x + (slot - 1) * 0.8, anchor.y, anchor.z);
        if (player != null) {
            // The released maid faces the same direction as the player.
            maid.setYRot(player.getYRot());
        }
        level.addFreshEntity(maid);
        player.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5F, 1.0F);
        return true;
    }

    /**
     * Returns the first entry whose Slot equals the index, or null when there is none; an entry
     * without a Slot key reads as 0.
     */
    private static CompoundTag findEntry(ListTag maids, int slot) {
        for (int i = 0; i < maids.size(); i++) {
            CompoundTag entry = maids.getCompound(i);
            if (entry.getInt(K_SLOT) == slot) return entry;
        }
        return null;
    }

    /**
     * Returns the lowest index from 0 to 2 that has no entry, or -1 when all three are taken.
     */
    private static int firstEmptySlot(ListTag maids) {
        for (int s = 0; s < CAPACITY; s++) {
            if (findEntry(maids, s) == null) return s;
        }
        return -1;
    }

    /**
     * Only the first matching entry is removed, and nothing changes if no entry matches.
     */
    private static void removeEntry(ListTag maids, int slot) {
        for (int i = 0; i < maids.size(); i++) {
            if (maids.getCompound(i).getInt(K_SLOT) == slot) {
                maids.remove(i);
                return;
            }
        }
    }

    private static Component entryName(CompoundTag entry) {
        String json = entry.getString(K_NAME);
        // An empty string, or JSON that parses to null, falls back to the generic maid name.
        Component name = json.isEmpty() ? null : Component.Serializer.fromJson(json, RegistryAccess.EMPTY);
        return name != null ? name : Component.translatable("entity.touhou_little_maid.maid");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = TouhouLittleMaidPersonality.tagOf(stack);
        if (tag == null) tag = new CompoundTag();
        ListTag maids = tag.getList(K_MAIDS, Tag.TAG_COMPOUND);
        tooltip.add(
                Component.translatable(
                        "item.touhou_little_maid_personality.monster_battle_device.tooltip.mode",
                        modeName(tag.getInt(K_MODE))
                ).withStyle(ChatFormatting.AQUA)
        );
        // One line is added for each of the three slots, whether it is filled or empty, after the
        // mode line.
        for (int slot = 0; slot < CAPACITY; slot++) {
            CompoundTag entry = findEntry(maids, slot);
            Component who = entry != null
                    ? entryName(entry).copy().withStyle(ChatFormatting.LIGHT_PURPLE)
                    : Component.translatable("item.touhou_little_maid_personality.monster_battle_device.tooltip.empty").withStyle(ChatFormatting.GRAY);
            tooltip.add(
                    Component.translatable(
                            "item.touhou_little_maid_personality.monster_battle_device.tooltip.slot", slot + 1, who
                    ).withStyle(ChatFormatting.DARK_AQUA)
            );
        }
    }
}
