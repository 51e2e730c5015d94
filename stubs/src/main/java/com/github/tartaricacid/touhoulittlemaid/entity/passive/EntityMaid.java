// Stand-in for the maid mod's maid entity: a tameable mob registered as touhou_little_maid:maid, with her
// favorability, task, task data (her attack list), home mode, backpack, bauble slots and chat bubbles. Each tick posts MaidTickEvent on the game bus.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.ChatBubbleManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class EntityMaid extends TamableAnimal {
    public static final EntityType<EntityMaid> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "maid"),
            new EntityType<>(EntityMaid::new, MobCategory.CREATURE));

    private final ItemStackHandler maidInv = new ItemStackHandler(36);
    private final ItemStackHandler maidBauble = new ItemStackHandler(9);
    private final ChatBubbleManager chatBubbles = new ChatBubbleManager();
    private int favorability;
    private int experience;
    private IMaidTask task = TaskManager.IDLE;
    private boolean homeMode;
    private String modelId = "touhou_little_maid:hakurei_reimu";
    private final ItemStack[] wornBaubles = new ItemStack[9];
    private final java.util.Map<Object, Object> taskData = new java.util.HashMap<>();

    public EntityMaid(EntityType<? extends EntityMaid> type, Level level) {
        super(type, level);
    }

    public int getFavorability() {
        return favorability;
    }

    public void setFavorability(int favorability) {
        this.favorability = favorability;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    /** Moves her to the owner, as following does when she falls behind; false when he is in another level. */
    public boolean teleportToOwner(net.minecraft.world.entity.LivingEntity owner) {
        if (owner.level() != level()) {
            return false;
        }
        teleportTo(owner.getX(), owner.getY(), owner.getZ());
        return true;
    }

    public IMaidTask getTask() {
        return task;
    }

    public void setTask(IMaidTask task) {
        this.task = task;
    }

    public boolean isHomeModeEnable() {
        return homeMode;
    }

    public void setHomeModeEnable(boolean homeMode) {
        this.homeMode = homeMode;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbles;
    }

    public ItemStackHandler getMaidInv() {
        return maidInv;
    }

    public ItemStackHandler getMaidBauble() {
        return maidBauble;
    }

    /** The backpack (and, when asked, the hands) as one handler. */
    public IItemHandler getAvailableInv(boolean withHands) {
        // withHands is ignored in this stub: only the 36-slot backpack comes back, never the hand
        // slots that the comment above names.
        return maidInv;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /** The maid's task data (such as her attack list) under its key; null when none is kept. */
    @SuppressWarnings("unchecked")
    public <T> T getData(Object key) {
        return (T) taskData.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrCreateData(Object key, T fallback) {
        return (T) taskData.computeIfAbsent(key, k -> fallback);
    }

    public <T> void setAndSyncData(Object key, T value) {
        // This only stores the value in the local map and sends nothing to clients, unlike the
        // mod's maid, which syncs it.
        taskData.put(key, value);
    }

    /** Damage goes through MaidAttackEvent first; cancelling it stops the damage. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (!level().isClientSide() && NeoForge.EVENT_BUS.post(
                new com.github.tartaricacid.touhoulittlemaid.api.event.MaidAttackEvent(this, source, amount)).isCanceled()) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** A player's use of a hand on the maid goes through InteractMaidEvent first. */
    @Override
    public net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player,
                                                         net.minecraft.world.InteractionHand hand) {
        // Only the event runs here: a cancelled event gives SUCCESS and any other gives PASS. None
        // of the mod's own handling of a player's hand, such as opening the maid's screen,
        // happens, and super is never called.
        com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent event = NeoForge.EVENT_BUS.post(
                new com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent(this, player, player.getItemInHand(hand)));
        return event.isCanceled() ? net.minecraft.world.InteractionResult.SUCCESS : net.minecraft.world.InteractionResult.PASS;
    }

    /** Each worn bauble acts; one taken out since the last tick is told so. */
    private void tickBaubles() {
        com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager manager =
                com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager.getInstance();
        for (int slot = 0; slot < maidBauble.getSlots(); slot++) {
            ItemStack now = maidBauble.getStackInSlot(slot);
            ItemStack before = wornBaubles[slot];
            if (before != null && !before.isEmpty() && before != now && manager.getBauble(before) != null) {
                manager.getBauble(before).onTakeOff(this, before);
            }
            wornBaubles[slot] = now;
            if (manager.getBauble(now) != null) {
                manager.getBauble(now).onTick(this, now);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            tickBaubles();
            NeoForge.EVENT_BUS.post(new MaidTickEvent(this));
        }
    }

    /** Maids are not bred. */
    @Override
    public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level,
                                                          net.minecraft.world.entity.AgeableMob other) {
        return null;
    }

    public boolean isMaidInSittingPose() {
        return isInSittingPose();
    }

    private final com.github.tartaricacid.touhoulittlemaid.ai.AiChatManager aiChatManager = new com.github.tartaricacid.touhoulittlemaid.ai.AiChatManager();

    public com.github.tartaricacid.touhoulittlemaid.ai.AiChatManager getAiChatManager() {
        return aiChatManager;
    }
}
