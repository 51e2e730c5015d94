// Stand-in for Minecraft's saved world settings: the difficulty and the world spawn.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;

public class LevelData {
    private Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos spawnPos = BlockPos.ZERO;

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public BlockPos getSpawnPos() {
        // The spawn always stays at the origin here; Minecraft's comes from the save.
        return spawnPos;
    }
}
