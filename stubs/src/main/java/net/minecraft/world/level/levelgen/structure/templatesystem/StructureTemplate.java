// Stand-in for Minecraft's structure template: block states at positions relative to its corner.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructureTemplate {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    /** The template stored in a structure file: each block's palette entry (its block, by name) at its position. */
    public static StructureTemplate load(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            // Palette properties are dropped, so each block takes its default state, unlike
            // Minecraft.
            template.blocks.put(new BlockPos(((NumericTag) pos.get(0)).getAsInt(), ((NumericTag) pos.get(1)).getAsInt(),
                    ((NumericTag) pos.get(2)).getAsInt()), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(
                    palette.getCompound(block.getInt("state")).getString("Name"))).defaultBlockState());
        }
        return template;
    }

    /** Stamps the blocks with their corner at the offset; returns false for an empty template. */
    public boolean placeInWorld(ServerLevel level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        // Settings are ignored, so nothing is rotated or mirrored.
        blocks.forEach((relative, state) ->
                level.setBlock(offset.offset(relative.getX(), relative.getY(), relative.getZ()), state, flags));
        return true;
    }
}
