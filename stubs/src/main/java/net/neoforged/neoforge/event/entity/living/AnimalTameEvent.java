// Stand-in for NeoForge's taming event.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Takes and returns any LivingEntity here, while NeoForge's event is typed to Animal.
 */
public class AnimalTameEvent extends LivingEvent implements ICancellableEvent {
    private final Player tamer;

    public AnimalTameEvent(LivingEntity animal, Player tamer) {
        super(animal);
        this.tamer = tamer;
    }

    public LivingEntity getAnimal() {
        return getEntity();
    }

    public Player getTamer() {
        return tamer;
    }
}
