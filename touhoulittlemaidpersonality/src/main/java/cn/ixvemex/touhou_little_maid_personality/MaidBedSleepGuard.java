/*
 * On each server maid tick, keeps a sleeping maid with personality 10 in the rest activity while
 * it is night and she is near her sleeping position. The checks are ordered cheapest first, and
 * any failed check leaves the brain untouched.
 */
package cn.ixvemex.touhou_little_maid_personality;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 夜里躺在床上的 10 号人格女仆:让她的大脑保持在休息活动,不被别的活动叫起来。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidBedSleepGuard {

    private MaidBedSleepGuard() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid == null || maid.m_9236_().m_5776_() || !maid.m_5803_()) {
            return;
        }
        if (!maid.m_9236_().m_46462_()) {
            return;
        }
        if (!PersonalityLogic.hasPersonality(maid, 10)) {
            return;
        }
        // 只管真的躺在床上的情况
        if (!lyingOnHerBed(maid)) {
            return;
        }
        Brain<?> brain = maid.m_6274_();
        // The activity is only set when it is not already active, so a brain that is already
        // resting is not switched again every tick.
        if (!brain.m_21954_(Activity.f_37982_)) {
            brain.m_21889_(Activity.f_37982_);
        }
    }

    /** 睡眠位置离她不超过 4 格才算躺在床上。 */
    private static boolean lyingOnHerBed(LivingEntity living) {
        // When there is no sleeping position the check is false. The 16.0 limit is compared with
        // the squared distance, so a bed 3 blocks away (9) passes.
        return living.m_21257_()
                .filter(bed -> bed.m_203193_(living.m_20182_()) < 16.0D)
                .isPresent();
    }
}
