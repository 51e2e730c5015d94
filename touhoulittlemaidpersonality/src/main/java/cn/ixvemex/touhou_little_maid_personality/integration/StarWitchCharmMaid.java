/*
 * Gives maids tamed by the star witch a fixed personality and stats. CharmTransformEvents,
 * registered by register, carries the charm flag through the data of a maid/item transform so it
 * survives the conversion. applyPreset then checks that flag: on the first call it sets rolls 50
 * and 9, locks them through StructureMaidPresets, applies the stat preset and stamps APPLIED_FLAG;
 * on later calls it only restores the locked rolls.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStats;
import cn.ixvemex.touhou_little_maid_personality.emotion.MaidStatsStore;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 星之魔女收编女仆：转化为女仆时保留收编标记，并在首次处理时写入固定人格与属性预设。
 */
public final class StarWitchCharmMaid {

    private static final String CHARM_FLAG = "MaidSpellStarWitchVictoryTamed";
    private static final String APPLIED_FLAG = "TlmStarWitchCharmApplied";
    private static final String STELLAR_WITCH_MODEL = "touhou_little_maid_spell:stellar_witch";

    private StarWitchCharmMaid() {
    }

    public static void register() {
        // Any failure is swallowed so startup continues; the transform handler is then simply
        // absent.
        try {
            MinecraftForge.EVENT_BUS.register(new CharmTransformEvents());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 给符合条件的女仆写入人格预设(只在首次收编时执行一次，给过之后不会再覆写)
     *
     * @param entity 女仆实体
     * @return {@code true} 如果该女仆是星术收编女仆(无论是否首次)，{@code false} 不是
     */
    public static boolean applyPreset(Entity entity) {
        // Without the charm flag the maid is not a star witch maid and nothing changes.
        if (!entity.getPersistentData().m_128471_(CHARM_FLAG)) return false;

        IPersonalityData data = PersonalityCapabilities.of(entity).orElse(null);
        if (data == null) return false;

        boolean firstApply = !entity.getPersistentData().m_128471_(APPLIED_FLAG);
        if (firstApply) {
            data.setRolls(50, 9);
            // Locking comes after setRolls so the stored rolls are 50 and 9, which later restores
            // will write back.
            StructureMaidPresets.lockPersonality(entity);
            if (entity instanceof LivingEntity living) {
                MaidStats stats = MaidStatsStore.get(living);
                stats.applyPreset(100, 90, 0, 100, 70, 13);
                MaidStatsStore.save(living, stats);
            }
            // Set before the sync, so any later call takes the restore branch and never overwrites
            // the preset again.
            entity.getPersistentData().m_128379_(APPLIED_FLAG, true);
            TouhouLittleMaidPersonality.syncToTracking(entity);
        } else if (StructureMaidPresets.isPersonalityLocked(entity)) {
            StructureMaidPresets.restoreLockedPersonality(entity);
        }
        return true;
    }

    static final class CharmTransformEvents {

        @SubscribeEvent
        public void onToMaid(MaidAndItemTransformEvent.ToMaid event) {
            CompoundTag data = event.getData();
            if (data == null) return;

            // The flag may sit at the top level or inside ForgeData (type 10 is a compound tag);
            // either counts.
            boolean charmed = data.m_128471_(CHARM_FLAG);
            CompoundTag forgeData = null;
            if (data.m_128425_("ForgeData", 10)) {
                forgeData = data.m_128469_("ForgeData");
                charmed |= forgeData.m_128471_(CHARM_FLAG);
            }
            // A stellar_witch model id alone is enough to treat the transform as charmed.
            boolean model = STELLAR_WITCH_MODEL.equals(data.m_128461_("ModelId"));
            if (!charmed && !model) return;

            Entity entity = event.getMaid();
            if (forgeData == null) {
                forgeData = new CompoundTag();
                data.m_128365_("ForgeData", forgeData);
            }
            // 把实体现有的持久数据补进转化数据里，已存在的键不覆盖
            CompoundTag persistedData = entity.getPersistentData();
            // Copies each persistent key missing from ForgeData, e.g. a key already present in the
            // transform data keeps its value.
            for (String key : persistedData.m_128431_()) {
                Tag tag = persistedData.m_128423_(key);
                if (tag != null && !forgeData.m_128441_(key)) {
                    forgeData.m_128365_(key, tag.m_6426_());
                }
            }
            // Set on both the transform data and the live entity so the flag survives whichever
            // side is used next.
            forgeData.m_128379_(CHARM_FLAG, true);
            entity.getPersistentData().m_128379_(CHARM_FLAG, true);
        }

    }
}
