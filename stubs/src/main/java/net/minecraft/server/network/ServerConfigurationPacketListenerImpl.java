// Stand-in for the server's configuration-phase listener of one connecting player: it runs the configuration
// tasks in order; each task must finish before the next runs.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import java.util.List;

public class ServerConfigurationPacketListenerImpl implements ServerConfigurationPacketListener {
    private final Connection connection;
    private final GameProfile owner;
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(Connection connection, GameProfile owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public GameProfile getOwner() {
        return owner;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasHandler(type, true);
    }

    @Override
    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected configuration task finished: " + type);
        }
        current = null;
    }

    /** Runs the tasks one after the other; a task that does not finish stops the login. */
    public void runTasks(List<ConfigurationTask> tasks) {
        for (ConfigurationTask task : tasks) {
            current = task;
            if (task instanceof ICustomConfigurationTask custom) {
                custom.run(connection::sendToClient);
            }
            if (current != null) {
                throw new IllegalStateException("Configuration task " + task.type() + " did not finish");
            }
        }
    }
}
