/*
 * Keeps a dying maid alive by moving it into a monster battle device its owner carries.
 * onMaidDeath runs only in a ServerLevel and needs an owner who is online. It asks findDevice for
 * a device with a free slot, then lets MonsterBattleDeviceItem.recallInto store the maid. Any
 * failed step returns early, and the death goes ahead as usual. On success the event is cancelled,
 * EternalVowGuard is told before the entity is removed, and the owner hears a sound and gets a
 * gold message naming the maid.
 */
package cn.ixvemex.touhou_little_maid_personality;

import cn.ixvemex.touhou_little_maid_personality.item.MonsterBattleDeviceItem;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 女仆死亡时,若在线主人身上有还有空槽的怪物对战装置,就把女仆收进装置,取消这次死亡。
 *
 * <p>以最高优先级监听 {@link LivingDeathEvent},收纳成功后交给
 * {@link EternalVowGuard} 标记为有意收纳,再移除实体。
 */
@Mod.EventBusSubscriber(modid = "touhou_little_maid_personality")
public final class MaidBattleDeviceDeathSave {

    private MaidBattleDeviceDeathSave() {}

    /**
     * Forge does not pass a cancelled event to listeners that do not ask for cancelled events.
     * Running at HIGHEST priority means lower-priority death handlers skip a maid that has been
     * stored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMaidDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (maid.m_21805_() == null) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(maid.m_21805_());
        if (owner == null) {
            return; // 主人不在线,照常死亡
        }
        ItemStack device = findDevice(owner);
        if (device == null) {
            return;
        }
        // Only the sign of the returned slot is used: 0 or more means the maid is now inside the
        // device, and a negative value means it is not.
        int slot = MonsterBattleDeviceItem.recallInto(device, maid);
        if (slot < 0) {
            return; // 没能收进装置,照常死亡
        }
        event.setCanceled(true);
        maid.m_21153_(1.0F);
        // 先标记为有意收纳,再移除实体
        EternalVowGuard.markIntentionalStore(maid);
        maid.m_146870_();
        level.m_6263_(null, maid.m_20185_(), maid.m_20186_(), maid.m_20189_(),
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.5F, 1.4F);
        owner.m_213846_(Component.m_237110_(
                "touhou_little_maid_personality.message.battle_device.collapsed",
                maid.m_5446_()).m_130940_(ChatFormatting.GOLD));
    }

    /** 先找背包主栏,再看副手;只认还有空槽的装置,找不到返回 null。 */
    private static ItemStack findDevice(ServerPlayer owner) {
        // The search takes the first usable stack in the main inventory list, from index 0 up.
        // With usable devices at indexes 3 and 7, index 3 wins.
        ItemStack hit = ItemStack.f_41583_;
        for (ItemStack stack : owner.m_150109_().f_35974_) {
            if (isAvailableDevice(stack)) {
                hit = stack;
                break;
            }
        }
        if (hit.m_41619_()) {
            ItemStack offhand = owner.m_150109_().f_35976_.get(0);
            if (isAvailableDevice(offhand)) {
                hit = offhand;
            }
        }
        return hit.m_41619_() ? null : hit;
    }

    /**
     * A full device is rejected here, so the search moves on to a later stack or the offhand
     * instead of returning a device that recallInto could not fill.
     */
    private static boolean isAvailableDevice(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_41720_() instanceof MonsterBattleDeviceItem
                && MonsterBattleDeviceItem.hasFreeSlot(stack);
    }
}
