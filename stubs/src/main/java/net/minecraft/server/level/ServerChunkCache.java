// Stand-in for Minecraft's chunk source: every chunk of the level is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Never null here, unlike Minecraft, which gives null for chunks that are not loaded.
     */
    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    public LevelChunk m_7131_(int x, int z) {
        return getChunkNow(x, z);
    }
}
