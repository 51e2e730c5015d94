// Stand-in for Minecraft's configuration-phase task, known by its type.
package net.minecraft.server.network;

import net.minecraft.resources.ResourceLocation;

public interface ConfigurationTask {
    Type type();

    record Type(ResourceLocation id) {
    }
}
