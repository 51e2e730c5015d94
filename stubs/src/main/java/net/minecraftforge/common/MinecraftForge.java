// Stand-in for Forge's game bus holder: its bus hands on to NeoForge's game bus, so both reach the same listeners.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus(NeoForge.EVENT_BUS);

    private MinecraftForge() {
    }
}
