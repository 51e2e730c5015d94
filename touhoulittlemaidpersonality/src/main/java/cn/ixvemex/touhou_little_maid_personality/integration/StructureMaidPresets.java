package cn.ixvemex.touhou_little_maid_personality.integration;

import cn.ixvemex.touhou_little_maid_personality.TouhouLittleMaidPersonality;
import cn.ixvemex.touhou_little_maid_personality.capability.IPersonalityData;
import cn.ixvemex.touhou_little_maid_personality.capability.PersonalityCapabilities;
import cn.ixvemex.touhou_little_maid_personality.util.TlmpTags;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Fixed personalities, hand items and stats for maids found inside certain structures, plus the
 * lock that keeps such a maid's personality from changing.
 */
public final class StructureMaidPresets {


    /** Namespace of the structures and dimensions these presets refer to. */
    public static final String SPELL_MOD_ID = "touhou_little_maid_spell";

    private static final String RETREAT_PATH_PREFIX = "the_retreat";

    /** Personality pair, held item and stats given to a structure maid. */
    public record Preset(int first, int second, Supplier<ItemStack> handItem, StatsPreset stats,
                         boolean retreatOnly) {
    }

    /** Starting stat values and a mask of locked stats. */
    public record StatsPreset(int closeness, int mood, int resentment, int loyalty, int obsession,
                              int lockMask) {
    }

    /** Stats shared by the structures without their own values. */
    private static final StatsPreset OPEN_STATS = new StatsPreset(70, 80, 0, 70, 30, 0);

    /** Structure path to preset. */
    private static final Map<String, Preset> BY_STRUCTURE = Map.of(
            "hidden_retreat", new Preset(52, 10, () -> new ItemStack(
                    TouhouLittleMaidPersonality.SAKURA_BOOK.get()),
                    new StatsPreset(100, 60, 0, 100, 520, 29), true),
            "relic_sanctum", new Preset(51, 21, () -> new ItemStack(
                    TouhouLittleMaidPersonality.REN_ZHI_ZHANG.get()), OPEN_STATS, false),
            "fallen_sanctum", new Preset(54, 22, () -> new ItemStack(
                    TouhouLittleMaidPersonality.YI_ZHI_ZHANG.get()), OPEN_STATS, false),
            "elven_realm", new Preset(53, 23, () -> new ItemStack(
                    TouhouLittleMaidPersonality.SPRING_FLOWER.get()), OPEN_STATS, false)
    );

    /** Persistent-data keys of the personality lock. */
    private static final String LOCK_FLAG = "TlmStructurePersonalityLock";
    private static final String LOCK_P1 = "TlmStructurePersonalityP1";
    private static final String LOCK_P2 = "TlmStructurePersonalityP2";

    private StructureMaidPresets() {
    }

    /** Records the maid's current personality rolls as locked, if both are set. */
    public static void lockPersonality(Entity maid) {
        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        // Negative rolls mean the personality is unset. In that case no lock is written, so
        // restoreLockedPersonality does nothing.
        if (data == null || data.getFirstRoll() < 0 || data.getSecondRoll() < 0) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        TlmpTags.putBoolean(tag, LOCK_FLAG, true);
        TlmpTags.putInt(tag, LOCK_P1, data.getFirstRoll());
        TlmpTags.putInt(tag, LOCK_P2, data.getSecondRoll());
    }

    /**
     * Only the flag is checked. The P1 and P2 values are trusted to have been written together
     * with it.
     */
    public static boolean isPersonalityLocked(Entity maid) {
        return TlmpTags.getBoolean(maid.getPersistentData(), LOCK_FLAG);
    }

    /** Puts the locked rolls back if they were changed, and syncs to tracking clients. */
    public static void restoreLockedPersonality(Entity maid) {
        if (!isPersonalityLocked(maid)) {
            return;
        }
        CompoundTag tag = maid.getPersistentData();
        int locked1 = TlmpTags.getInt(tag, LOCK_P1);
        int locked2 = TlmpTags.getInt(tag, LOCK_P2);
        PersonalityCapabilities.of(maid).ifPresent(data -> {
            // Clients are synced only when the rolls actually change. This keeps repeated calls
            // cheap.
            if (data.getFirstRoll() != locked1 || data.getSecondRoll() != locked2) {
                data.setRolls(locked1, locked2);
                TouhouLittleMaidPersonality.syncToTracking(maid);
            }
        });
    }

    /** Matched preset and a key identifying the structure instance (dimension, structure, start chunk). */
    public record Match(Preset preset, String claimKey) {
    }

    /**
     * Finds the preset of the structure the maid stands in, or null when there is none.
     */
    public static Match match(Entity maid, ServerLevel level) {
        ResourceLocation dim = level.dimension().location();
        boolean inSpell = SPELL_MOD_ID.equals(dim.getNamespace());
        // Presets marked retreatOnly match only in dimensions of the spell namespace whose path
        // starts with the_retreat.
        boolean retreat = inSpell && dim.getPath().startsWith(RETREAT_PATH_PREFIX);

        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Map.of gives no fixed iteration order. If structures overlap, which preset wins is
        // unspecified.
        for (Map.Entry<String, Preset> entry : BY_STRUCTURE.entrySet()) {
            Preset preset = entry.getValue();
            if (preset.retreatOnly() && !retreat) {
                continue;
            }
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath(SPELL_MOD_ID, entry.getKey()));
            Optional<Structure> holder = registry.getOptional(key);
            // Structures that are not registered, for example when the spell content is absent,
            // are skipped without error.
            if (holder.isEmpty()) {
                continue;
            }
            StructureStart start = level.structureManager()
                    .getStructureWithPieceAt(maid.blockPosition(), holder.get());
            if (start.isValid()) {
                // Includes the dimension, the structure path and the start chunk, so each
                // structure instance gets its own key. Two maids in the same instance share it.
                String claimKey = dim + "#" + entry.getKey() + "#"
                        + start.getChunkPos().toLong();
                return new Match(preset, claimKey);
            }
        }
        return null;
    }

    /** Whether the maid's personality rolls equal the preset's. */
    public static boolean carriesPreset(Entity maid, Preset preset) {
        IPersonalityData data = PersonalityCapabilities.of(maid).orElse(null);
        if (data == null) {
            return false;
        }
        return data.getFirstRoll() == preset.first() && data.getSecondRoll() == preset.second();
    }

    /**
     * Hand item of the preset whose first personality matches, or an empty stack.
     */
    public static ItemStack linkedHandItemFor(int personality) {
        for (Preset preset : BY_STRUCTURE.values()) {
            // Looks up by the first personality only. Every preset supplies a hand item, and each
            // call builds a fresh stack.
            if (preset.first() == personality && preset.handItem() != null) {
                return preset.handItem().get();
            }
        }
        return ItemStack.EMPTY;
    }
}
