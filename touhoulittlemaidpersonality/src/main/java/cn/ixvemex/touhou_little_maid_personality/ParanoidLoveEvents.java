/*
 * Has an owned maid with personality 1 give its owner the PARANOID_LOVE item a single time.
 * Players wearing that item as a Curios accessory lose the effect MobEffects.f_19615_. The maid
 * side runs on living ticks and is gated by a flag in the maid's persistent data. The player side
 * runs once per player tick, in the END phase.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.integration.CuriosCompat;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 偏执之爱。
 *
 * <p>拥有 1 号人格、且有主人的女仆只送主人一次这件物品;
 * 玩家把它作为 Curios 饰品佩戴时,身上的该状态效果会被清除。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class ParanoidLoveEvents {

    private static final String GIVEN_KEY = "ParanoidLoveGiven";

    private ParanoidLoveEvents() {}

    /**
     * This event fires for every living entity, so the maid check comes first and the persistent
     * flag check comes last.
     */
    @SubscribeEvent
    public static void onMaidTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !TouhouLittleMaidPersonality.isMaid(entity)) {
            return;
        }
        if (!PersonalityLogic.hasPersonality(entity, 1)) {
            return;
        }
        UUID owner = PersonalityLogic.ownerUuid(entity);
        if (owner == null) {
            return;
        }
        // Forge keeps persistent data with the entity when it is saved, so the flag survives
        // reloads.
        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_(GIVEN_KEY)) {
            return;
        }
        // 先标记再发放:主人不在线时这份礼物不会补发
        data.m_128379_(GIVEN_KEY, true);
        grantToOwner(entity, owner);
    }

    private static void grantToOwner(LivingEntity maid, UUID ownerId) {
        ServerPlayer owner = serverPlayer(maid, ownerId);
        if (owner == null || owner.m_9236_().m_5776_()) {
            return;
        }
        ItemStack gift = new ItemStack(TouhouLittleMaidPersonality.PARANOID_LOVE.get());
        // 背包放不下就掉在主人脚下
        if (!owner.m_150109_().m_36054_(gift)) {
            owner.m_36176_(gift, false);
        }
        owner.m_5661_(Component.m_237115_("message.touhou_little_maid_personality.paranoid_love.gift")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both the START and END phases; filtering to END runs the check once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        // The Curios lookup comes last, so it only runs for players who have the effect.
        if (player.m_9236_().m_5776_()
                || !player.m_21023_(MobEffects.f_19615_)
                || !CuriosCompat.isEquippedAsCurio(player, TouhouLittleMaidPersonality.PARANOID_LOVE.get())) {
            return;
        }
        player.m_21195_(MobEffects.f_19615_);
    }

    // 先查服务器玩家列表,再查所在世界
    private static ServerPlayer serverPlayer(LivingEntity maid, UUID ownerId) {
        // A null server skips the player-list lookup. The fallback accepts only a ServerPlayer
        // result; anything else gives null.
        if (maid.m_9236_().m_7654_() != null) {
            ServerPlayer online = maid.m_9236_().m_7654_().m_6846_().m_11259_(ownerId);
            if (online != null) {
                return online;
            }
        }
        return maid.m_9236_().m_46003_(ownerId) instanceof ServerPlayer tracked ? tracked : null;
    }
}
