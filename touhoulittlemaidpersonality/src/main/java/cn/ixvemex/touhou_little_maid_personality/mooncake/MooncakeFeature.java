/*
 * Gives mystery gift items along two paths, both driven by entity events that register() hooks up.
 * Maid joins and periodic maid scans track each maid's owner in persistent NBT. When a maid goes
 * from no owner to an owner, they record that game day. On a later day, once the owner is online,
 * one contract gift is given, and a flag stops any repeat. Periodic player scans on festival dates
 * give one gift for each nearby owned maid with enough closeness, and store the day on that maid.
 */
package cn.ixvemex.touhou_little_maid_personality.mooncake;

import cn.ixvemex.touhou_little_maid_personality.PersonalityLogic;
import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 神秘礼物：
 * ①女仆签订契约后的下一个游戏日，向主人赠送一次；
 * ②节日当天（见 {@link LunarCalendar}），主人附近每只亲密度足够的女仆每游戏日各赠送一份。
 */
public final class MooncakeFeature {

    private MooncakeFeature() {
    }

    /**
     * Radius passed to the bounding-box call that gathers candidate maids in tickPlayer.
     */
    private static final double NEAR_RADIUS = 32.0D;
    /** 节日礼物所需的最低亲密度。 */
    private static final int CLOSENESS_MIN = 50;
    /**
     * onLivingTick skips any entity whose f_19797_ is not a multiple of this. For example, 400
     * passes and 401 returns.
     */
    private static final int SCAN_INTERVAL = 200;

    /**
     * The owner UUID string seen at the last check, with "" standing for no owner. tickMaid
     * compares it with the current owner to spot a new contract.
     */
    private static final String KEY_PREV_OWNER = "TulpGiftPrevOwner";
    /**
     * Written only when absent, so this keeps the day of the first contract even if the owner
     * changes later.
     */
    private static final String KEY_CONTRACT_DAY = "TulpGiftContractDay";
    /**
     * Once true, tickMaid returns before any gift logic, so a maid gives at most one contract
     * gift.
     */
    private static final String KEY_CONTRACT_GIFTED = "TulpGiftContractGifted";
    /**
     * Game day of this maid's last festival gift, which caps each maid at one festival gift per
     * game day.
     */
    private static final String KEY_HOLIDAY_DAY = "TulpGiftHolidayDay";

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new MooncakeEvents());
    }

    /**
     * Day index from the m_46468_ value at 24000 ticks per day. For example, 50000 gives day 2.
     */
    private static long currentDay(Level level) {
        return level.m_46468_() / 24000L;
    }

    /**
     * Uses the real system date, while the once-per-day limit uses game days.
     */
    private static boolean isFestivalToday() {
        return LunarCalendar.isFestivalDay(LocalDate.now());
    }

    private static void giveGift(ServerPlayer player) {
        ItemStack gift = new ItemStack(TouhouLittleMaidPersonality.MYSTERY_GIFT.get());
        // When m_36054_ returns false, the stack is handed to m_36176_ as a fallback.
        if (!player.m_150109_().m_36054_(gift)) {
            player.m_36176_(gift, false);
        }
    }

    private static final class MooncakeEvents {
        @SubscribeEvent
        public void onMaidJoin(EntityJoinLevelEvent event) {
            if (event.getLevel().m_5776_() || !TouhouLittleMaidPersonality.isMaid(event.getEntity())) {
                return;
            }
            CompoundTag tag = event.getEntity().getPersistentData();
            UUID owner = PersonalityLogic.ownerUuid(event.getEntity());
            String ownerStr = owner == null ? "" : owner.toString();
            // A freshly spawned maid that is already owned gets today as its contract day. A maid
            // loaded from disk only has the previous-owner key seeded if it is missing, which
            // leaves its saved contract state alone.
            if (!event.loadedFromDisk()) {
                if (owner != null && !tag.m_128441_(KEY_CONTRACT_DAY)) {
                    tag.m_128356_(KEY_CONTRACT_DAY, MooncakeFeature.currentDay(event.getLevel()));
                }
                tag.m_128359_(KEY_PREV_OWNER, ownerStr);
            } else if (!tag.m_128441_(KEY_PREV_OWNER)) {
                tag.m_128359_(KEY_PREV_OWNER, ownerStr);
            }
        }

        @SubscribeEvent
        public void onLivingTick(LivingEvent.LivingTickEvent event) {
            LivingEntity entity = event.getEntity();
            Level level = entity.m_9236_();
            if (level.m_5776_() || !(level instanceof ServerLevel serverLevel)) {
                return;
            }
            if (entity.f_19797_ % MooncakeFeature.SCAN_INTERVAL != 0) {
                return;
            }
            if (TouhouLittleMaidPersonality.isMaid(entity)) {
                tickMaid(entity, serverLevel);
            } else if (entity instanceof ServerPlayer player) {
                tickPlayer(player, serverLevel);
            }
        }

        private void tickMaid(LivingEntity entity, ServerLevel level) {
            CompoundTag tag = entity.getPersistentData();
            UUID owner = PersonalityLogic.ownerUuid(entity);
            String ownerStr = owner == null ? "" : owner.toString();
            // On the first scan the owner is only seeded, so a maid found already owned here
            // records no contract day.
            if (!tag.m_128441_(KEY_PREV_OWNER)) {
                tag.m_128359_(KEY_PREV_OWNER, ownerStr);
                return;
            }
            String prevOwner = tag.m_128461_(KEY_PREV_OWNER);
            // Any owner change updates the stored owner, but only a change from none to someone
            // records a day. For example, a previous value of "" and an owner appearing on day 5
            // stores 5.
            if (!prevOwner.equals(ownerStr)) {
                // 由无主变为有主时记录契约日
                if (prevOwner.isEmpty() && !ownerStr.isEmpty() && !tag.m_128441_(KEY_CONTRACT_DAY)) {
                    tag.m_128356_(KEY_CONTRACT_DAY, MooncakeFeature.currentDay(level));
                }
                tag.m_128359_(KEY_PREV_OWNER, ownerStr);
            }
            if (!tag.m_128441_(KEY_CONTRACT_DAY) || tag.m_128471_(KEY_CONTRACT_GIFTED)) {
                return;
            }
            long today = MooncakeFeature.currentDay(level);
            // The gift waits for a later game day. A contract on day 5 gives nothing on day 5 and
            // can fire from day 6.
            if (today <= tag.m_128454_(KEY_CONTRACT_DAY)) {
                return;
            }
            if (owner == null) {
                return;
            }
            // If the owner is offline, the flag stays unset and the check runs again at the next
            // scan.
            ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
            if (ownerPlayer == null) {
                return;
            }
            tag.m_128379_(KEY_CONTRACT_GIFTED, true);
            MooncakeFeature.giveGift(ownerPlayer);
            ownerPlayer.m_5661_(
                    Component.m_237115_("message.touhou_little_maid_personality.mystery_gift.contract"), true);
        }

        private void tickPlayer(ServerPlayer player, ServerLevel level) {
            if (!MooncakeFeature.isFestivalToday()) {
                return;
            }
            long today = MooncakeFeature.currentDay(level);
            // Candidates must be maids owned by this player with closeness of at least
            // CLOSENESS_MIN.
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(MooncakeFeature.NEAR_RADIUS),
                    candidate -> TouhouLittleMaidPersonality.isMaid(candidate)
                            && player.m_20148_().equals(PersonalityLogic.ownerUuid(candidate))
                            && MaidStatsStore.get(candidate).closeness >= CLOSENESS_MIN);
            int count = 0;
            for (LivingEntity maid : nearby) {
                CompoundTag tag = maid.getPersistentData();
                // Skips a maid that already gave on this game day, so repeated scans on the same
                // day give nothing more.
                if (tag.m_128441_(KEY_HOLIDAY_DAY) && tag.m_128454_(KEY_HOLIDAY_DAY) == today) {
                    continue;
                }
                tag.m_128356_(KEY_HOLIDAY_DAY, today);
                MooncakeFeature.giveGift(player);
                count++;
            }
            // One message reports the total. For example, three eligible maids give three gifts
            // and a single message with 3.
            if (count > 0) {
                player.m_5661_(
                        Component.m_237110_("message.touhou_little_maid_personality.mystery_gift.holiday", count),
                        true);
            }
        }
    }
}
