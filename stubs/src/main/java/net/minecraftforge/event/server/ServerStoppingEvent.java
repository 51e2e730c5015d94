// Stand-in for Forge's server stopping event, posted before the worlds are saved.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {
    /**
     * Ignores the server, unlike Forge.
     */
    public ServerStoppingEvent(MinecraftServer server) {
    }
}
