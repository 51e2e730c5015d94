// Stand-in for Minecraft's chunk: a view of the level's block entities inside one 16x16 column.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.Map;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesIn(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return getBlockEntities();
    }

    /** The structures placed in the level whose start lies in this chunk. */
    @Override
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> found = new java.util.LinkedHashMap<>();
        // Only a server level's placed structures are searched, so on any other level the map is
        // empty; a Minecraft chunk keeps its own starts.
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.level.levelgen.structure.StructureStart start : server.structureManager().allStarts()) {
                if (pos.equals(start.getChunkPos())) {
                    found.putIfAbsent(start.getStructure(), start);
                }
            }
        }
        return found;
    }
}
