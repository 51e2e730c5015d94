// Stand-in for the client's own player; messages shown are kept.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class LocalPlayer extends Player {
    private final List<Component> shownMessages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /**
     * Only records the message and ignores actionBar; the game shows it on screen.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    public List<Component> shownMessages() {
        return shownMessages;
    }
}
