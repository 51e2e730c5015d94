// Stand-in for Minecraft's structure template: block states at positions relative to its corner.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructureTemplate {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    /** Stamps the blocks with their corner at the offset; returns false for an empty template. */
    public boolean placeInWorld(ServerLevel level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) {
            return false;
        }
        blocks.forEach((relative, state) ->
                level.setBlock(offset.offset(relative.getX(), relative.getY(), relative.getZ()), state, flags));
        return true;
    }
}
