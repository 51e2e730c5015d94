// Stand-in for NeoForge's spawn point change event.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements ICancellableEvent {
    private final BlockPos newSpawn;

    /**
     * Carries no dimension or forced flag, unlike NeoForge's getSpawnLevel and isForced.
     */
    public PlayerSetSpawnEvent(Player player, BlockPos newSpawn) {
        super(player);
        this.newSpawn = newSpawn;
    }

    public BlockPos getNewSpawn() {
        return newSpawn;
    }
}
