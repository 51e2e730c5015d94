/*
 * Fixes a maid's personality to a structure-specific preset when she is taken in at one of the
 * spell mod's structures. match finds the preset whose structure covers the entity's position and
 * builds a claim key from the dimension, the structure id and the start chunk. carriesPreset
 * checks whether the maid's current rolls equal a preset. lockPersonality copies the two rolls
 * into the entity's persistent data, and restoreLockedPersonality writes them back and resyncs, so
 * a locked maid returns to the same result after anything rerolls her. Locking has to happen after
 * the rolls are set.
 */
package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * 收编女仆时的建筑专属固定人格。
 */
public final class StructureMaidPresets {

    private static final String SPELL_MOD_ID = "touhou_little_maid_spell";
    private static final String RETREAT_PATH_PREFIX = "the_retreat";
    /**
     * Shared by three presets; its values are in the StatsPreset order: closeness, mood,
     * resentment, loyalty, obsession, lockMask.
     */
    private static final StatsPreset OPEN_STATS = new StatsPreset(70, 80, 0, 70, 30, 0);

    /**
     * Keys are structure paths in the spell mod namespace and are resolved against the structure
     * registry in match; only hidden_retreat is limited to retreat dimensions.
     */
    private static final Map<String, Preset> BY_STRUCTURE = Map.of(
            "hidden_retreat", new Preset(52, 10, () -> new ItemStack(TouhouLittleMaidPersonality.SAKURA_BOOK.get()),
                    new StatsPreset(100, 60, 0, 100, 520, 29), true),
            "relic_sanctum", new Preset(51, 21, () -> new ItemStack(TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get()), OPEN_STATS, false),
            "fallen_sanctum", new Preset(54, 22, () -> new ItemStack(TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get()), OPEN_STATS, false),
            "elven_realm", new Preset(53, 23, () -> new ItemStack(TouhouLittleMaidPersonality.CHUNHUA_FAN.get()), OPEN_STATS, false));

    /**
     * The three keys live in the entity's persistent data, and P1/P2 are only read while LOCK_FLAG
     * is true.
     */
    private static final String LOCK_FLAG = "TlmStructurePersonalityLock";
    private static final String LOCK_P1 = "TlmStructurePersonalityP1";
    private static final String LOCK_P2 = "TlmStructurePersonalityP2";

    private StructureMaidPresets() {
    }

    /**
     * 锁定当前的人格种子，之后可恢复为同一结果。
     */
    public static void lockPersonality(Entity entity) {
        IPersonalityData data = entity.getCapability(PersonalityCapabilities.PERSONALITY).orElse(null);
        // Returns without locking when there is no capability or either roll is negative, so the
        // flag is only ever written together with two non-negative rolls.
        if (data == null || data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
            return;
        }
        entity.getPersistentData().m_128379_(LOCK_FLAG, true);
        entity.getPersistentData().m_128405_(LOCK_P1, data.getFirstRoll());
        entity.getPersistentData().m_128405_(LOCK_P2, data.getSecondRoll());
    }

    /**
     * 判断该女仆是否已完成结构人格锁定。
     */
    public static boolean isPersonalityLocked(Entity entity) {
        // A maid that was never locked has no flag, and that reads as false.
        return entity.getPersistentData().m_128471_(LOCK_FLAG);
    }

    /**
     * 恢复已锁定女仆的人格，并在人格被改变时同步到客户端。
     */
    public static void restoreLockedPersonality(Entity entity) {
        if (!isPersonalityLocked(entity)) {
            return;
        }
        // Both reads are safe here because the flag check above guarantees lockPersonality stored
        // them.
        int p1 = entity.getPersistentData().m_128451_(LOCK_P1);
        int p2 = entity.getPersistentData().m_128451_(LOCK_P2);
        entity.getCapability(PersonalityCapabilities.PERSONALITY).ifPresent(data -> {
            // Writes and syncs only on a mismatch, so calling this repeatedly on an unchanged maid
            // sends nothing to clients.
            if (data.getFirstRoll() != p1 || data.getSecondRoll() != p2) {
                data.setRolls(p1, p2);
                TouhouLittleMaidPersonality.syncToTracking(entity);
            }
        });
    }

    /**
     * 查询实体所在位置命中的建筑预设，未命中返回 null。
     */
    public static Match match(Entity entity, ServerLevel level) {
        // retreatPath is true when the dimension id is in the spell namespace and its path starts
        // with "the_retreat", e.g. touhou_little_maid_spell:the_retreat.
        var location = level.m_46472_().m_135782_();
        boolean retreatPath = SPELL_MOD_ID.equals(location.m_135827_())
                && location.m_135815_().startsWith(RETREAT_PATH_PREFIX);

        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (Map.Entry<String, Preset> entry : BY_STRUCTURE.entrySet()) {
            Preset preset = entry.getValue();
            if (preset.retreatOnly() && !retreatPath) {
                continue;
            }
            // A structure id missing from the registry is skipped rather than failing the whole
            // lookup.
            Optional<Structure> structure = registry.m_123009_(
                    ResourceKey.m_135785_(Registries.f_256944_,
                            ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, entry.getKey())));
            if (structure.isEmpty()) {
                continue;
            }
            // Asks the structure manager for that structure's start covering the entity's block
            // position; only a valid start counts as a hit.
            StructureStart start = level.m_215010_().m_220524_(entity.m_20183_(), structure.get());
            if (start.m_73603_()) {
                // The key separates different ruins of the same kind, e.g. dimension +
                // "#relic_sanctum#" + the start chunk value, so each ruin can be claimed once.
                String claimKey = location + "#" + entry.getKey() + "#" + start.m_163625_().m_45588_();
                return new Match(preset, claimKey);
            }
        }
        // null means no preset structure covers the entity; callers must handle it.
        return null;
    }

    /**
     * 判断女仆当前人格种子是否等于该预设留给它的固定人格。
     */
    public static boolean carriesPreset(Entity entity, Preset preset) {
        IPersonalityData data = entity.getCapability(PersonalityCapabilities.PERSONALITY).orElse(null);
        // Returns false when the maid has no personality capability.
        return data != null && data.getFirstRoll() == preset.first() && data.getSecondRoll() == preset.second();
    }

    /**
     * first and second are the rolls compared by carriesPreset; handItem is a supplier so the item
     * stack is only built when it is needed.
     */
    public record Preset(int first, int second, Supplier<ItemStack> handItem, StatsPreset stats, boolean retreatOnly) {
    }

    public record StatsPreset(int closeness, int mood, int resentment, int loyalty, int obsession, int lockMask) {
    }

    /**
     * @param claimKey 遗迹唯一键(维度+结构 id+起点区块)
     */
    public record Match(Preset preset, String claimKey) {
    }
}
