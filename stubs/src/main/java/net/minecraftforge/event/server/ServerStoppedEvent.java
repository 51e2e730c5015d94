// Stand-in for Forge's server stopped event.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
    /**
     * Ignores the server, unlike Forge.
     */
    public ServerStoppedEvent(MinecraftServer server) {
    }
}
