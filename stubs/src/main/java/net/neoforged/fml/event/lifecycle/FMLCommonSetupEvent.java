// Stand-in for NeoForge's common setup event (mod bus); queued work runs right away.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Lacks NeoForge's enqueueWork.
 */
public class FMLCommonSetupEvent extends Event {
}
