// Stand-in for Forge's network registry: makes the mod's message channels.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.function.Predicate;
import java.util.function.Supplier;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    /**
     * A channel whose client and server accept the protocol version they check. Both sides run in this process with
     * the same version, so a side that refuses it could never connect: that fails here.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        String own = version.get();
        if (!clientAccepted.test(own) || !serverAccepted.test(own)) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + own);
        }
        return new SimpleChannel(name);
    }
}
