// Stand-in for the server's side of a connection in its configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

public interface ServerConfigurationPacketListener {
    /** Whether the client can receive payloads of the type. */
    boolean hasChannel(CustomPacketPayload.Type<?> type);

    Connection getConnection();

    void finishCurrentTask(ConfigurationTask.Type type);
}
