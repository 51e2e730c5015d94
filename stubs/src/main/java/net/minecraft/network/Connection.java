// Stand-in for Minecraft's network connection of one client: payloads sent on it reach the other end's
// registered handler in this process (see NetworkRegistry).
package net.minecraft.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Connection {
    /** Sends the payload to the client end of this connection. */
    public void sendToClient(CustomPacketPayload payload) {
        NetworkRegistry.deliver(this, payload, true);
    }
}
