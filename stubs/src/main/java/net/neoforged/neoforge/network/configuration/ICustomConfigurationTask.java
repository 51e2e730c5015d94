// Stand-in for NeoForge's configuration task that sends custom payloads to the client.
package net.neoforged.neoforge.network.configuration;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

import java.util.function.Consumer;

public interface ICustomConfigurationTask extends ConfigurationTask {
    void run(Consumer<CustomPacketPayload> sender);
}
