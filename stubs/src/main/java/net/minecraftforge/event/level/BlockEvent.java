// Stand-in for Forge's block events; BreakEvent is about a block a player breaks (the host posts none).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final BlockPos pos;

    public BlockEvent(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public static class BreakEvent extends BlockEvent {
        private final Player player;
        private final net.minecraft.world.level.block.state.BlockState state;

        /**
         * The level argument is ignored here, unlike Forge, whose BreakEvent keeps it for
         * getLevel.
         */
        public BreakEvent(net.minecraft.world.level.Level level, BlockPos pos,
                          net.minecraft.world.level.block.state.BlockState state, Player player) {
            super(pos);
            this.state = state;
            this.player = player;
        }

        public net.minecraft.world.level.block.state.BlockState getState() {
            return state;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
