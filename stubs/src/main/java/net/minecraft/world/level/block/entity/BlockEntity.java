// Stand-in for Minecraft's block entity: its position and saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private Level level;
    private CompoundTag persistentData;

    /**
     * The state is ignored here; Minecraft's block entity keeps it.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockPos m_58899_() {
        return getBlockPos();
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        return tag;
    }

    public CompoundTag m_187482_() {
        return saveWithoutMetadata(null);
    }

    /**
     * Empty here; Minecraft marks the chunk as needing a save.
     */
    public void setChanged() {
    }
}
