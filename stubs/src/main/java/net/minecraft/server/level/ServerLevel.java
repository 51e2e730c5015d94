// Stand-in for Minecraft's server-side level: belongs to a server and keeps the save's data.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public MinecraftServer m_7654_() {
        return getServer();
    }

    /** Sends particles to the players around (nothing is drawn here); returns how many players saw them. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
                                                                                      int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
                                                                               int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public DimensionDataStorage m_8895_() {
        return getDataStorage();
    }
}
