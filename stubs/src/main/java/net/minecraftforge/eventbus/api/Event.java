// Stand-in for Forge's event base class. It extends the real NeoForge bus's Event, so Forge-era handlers run on
// the same bus; cancelling goes through the bus's own cancel state.
package net.minecraftforge.eventbus.api;

import net.neoforged.bus.api.ICancellableEvent;

public class Event extends net.neoforged.bus.api.Event implements ICancellableEvent {
    private Result result = Result.DEFAULT;

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public enum Result {
        DEFAULT, ALLOW
    }
}
