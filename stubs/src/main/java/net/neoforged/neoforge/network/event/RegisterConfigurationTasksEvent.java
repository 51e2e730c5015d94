// Stand-in for NeoForge's mod-bus event that collects the configuration tasks of a connecting player.
package net.neoforged.neoforge.network.event;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public class RegisterConfigurationTasksEvent extends Event {
    private final ServerConfigurationPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) {
        this.listener = listener;
    }

    public ServerConfigurationPacketListener getListener() {
        return listener;
    }

    public void register(ConfigurationTask task) {
        tasks.add(task);
    }

    public List<ConfigurationTask> getConfigurationTasks() {
        return List.copyOf(tasks);
    }
}
