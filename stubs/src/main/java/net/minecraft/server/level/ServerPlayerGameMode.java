// Stand-in for Minecraft's server-side record of a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameMode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    void changeGameModeForPlayer(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
