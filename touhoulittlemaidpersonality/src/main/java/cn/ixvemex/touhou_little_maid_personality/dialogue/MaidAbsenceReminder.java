/*
 * Sends a maid's owner a single chat message once the maid has gone an hour of game time with the
 * owner away. The tick listener acts only on the server, for maids that pass m_6084_ and m_21824_
 * and have a non-null m_21805_, and samples each maid once every 20 ticks. Absence is tracked in
 * two entries of the maid's persistent data: the tick the absence began and whether the message
 * was sent. When the owner comes back within 32 blocks both entries are cleared, so the next
 * absence starts a fresh hour.
 */
package cn.ixvemex.touhou_little_maid_personality.dialogue;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidAbsenceReminder {
    /**
     * Tick at which the current absence began; 0 means no absence is being tracked.
     */
    private static final String KEY_SINCE = "MaidOwnerAwaySince";
    /**
     * Set to 1 once the message has been sent for the current absence, and 0 otherwise.
     */
    private static final String KEY_SENT = "MaidOwnerAwaySent";
    /**
     * 72000 ticks is one hour at 20 ticks per second.
     */
    private static final long HOUR_TICKS = 72000L;
    /**
     * Kept squared so it can be compared with a squared distance; 1024 is 32 blocks.
     */
    private static final double NEAR_RADIUS_SQ = 32.0D * 32.0D;

    private MaidAbsenceReminder() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || !(maid.m_9236_() instanceof ServerLevel level) || !maid.m_6084_())
            return;
        if (!maid.m_21824_() || maid.m_21805_() == null)
            return;

        // Example: a maid whose m_19879_ is 45 is checked only on ticks where now % 20 is 5.
        long now = level.m_46467_();
        // Check once per second, spread across maids by entity id
        if (now % 20L != maid.m_19879_() % 20L)
            return;

        CompoundTag data = maid.getPersistentData();
        if (isOwnerNearby(maid, level)) {
            // Writes only when something is set, so a maid that stays near its owner leaves its
            // data unchanged.
            if (data.m_128454_(KEY_SINCE) != 0L || data.m_128451_(KEY_SENT) != 0) {
                data.m_128356_(KEY_SINCE, 0L);
                data.m_128405_(KEY_SENT, 0);
            }
            return;
        }

        long since = data.m_128454_(KEY_SINCE);
        // The first check with the owner away only records the start; with since at 1000, the
        // message becomes due at tick 73000.
        if (since == 0L) {
            data.m_128356_(KEY_SINCE, now);
            data.m_128405_(KEY_SENT, 0);
            return;
        }
        if (data.m_128451_(KEY_SENT) == 0 && now - since >= HOUR_TICKS) {
            // The sent flag is set before the player lookup, so an owner who is offline at that
            // moment gets no message for this absence.
            data.m_128405_(KEY_SENT, 1);
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(maid.m_21805_());
            if (owner != null) {
                owner.m_213846_(Component.m_237110_(
                        "touhou_little_maid_personality.message.maid_miss", new Object[]{maid.m_5446_()}));
            }
        }
    }

    /**
     * The owner counts as near only if m_269323_ is non-null, passes m_6084_, is in this same
     * level object, and is within 32 blocks; an owner in another level counts as away.
     */
    private static boolean isOwnerNearby(EntityMaid maid, ServerLevel level) {
        LivingEntity owner = maid.m_269323_();
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level)
            return false;
        return maid.m_20280_(owner) <= NEAR_RADIUS_SQ;
    }
}
