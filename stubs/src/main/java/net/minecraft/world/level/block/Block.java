// Stand-in for Minecraft's block: how long it takes to break (negative: unbreakable) and its one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final float destroyTime;
    private final BlockState defaultState = new BlockState(this);

    public Block(float destroyTime) {
        this.destroyTime = destroyTime;
    }

    public float getDestroyTime() {
        return destroyTime;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
