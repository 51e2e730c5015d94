/*
 * On each server tick, a maid without home mode has her restriction centre moved to the block she
 * stands on, so the area travels with her instead of pulling her back. With MAID_RETURN_DISTANCE
 * at 20, the radius is 22.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 未开启家模式的女仆,活动范围始终以她自己当前的位置为中心。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidFollowOverride {

    private MaidFollowOverride() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || maid.m_9236_().m_5776_()) {
            return;
        }
        // Maids in home mode keep whatever centre and radius they already have.
        if (maid.isHomeModeEnable()) {
            return;
        }
        // 以当前位置为中心,半径比配置的回家距离多 2 格
        maid.m_21446_(maid.m_20183_(), PersonalityConfig.MAID_RETURN_DISTANCE.get() + 2);
    }
}
