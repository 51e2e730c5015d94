// Stand-in for Forge's mod loading context: the bus of the mod the stand-in loader is loading (or loaded last).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.StandInServer;

public final class FMLJavaModLoadingContext {
    private final ModContainer container;

    private FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    public static FMLJavaModLoadingContext get() {
        ModContainer last = null;
        for (ModContainer container : StandInServer.mods().values()) {
            last = container;
        }
        if (last == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return new FMLJavaModLoadingContext(last);
    }

    public IEventBus getModEventBus() {
        // Wraps the container's bus anew on each call, unlike Forge.
        return new IEventBus(container.getEventBus());
    }
}
