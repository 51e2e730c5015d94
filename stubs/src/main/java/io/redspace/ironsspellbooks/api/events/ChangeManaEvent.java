// Stand-in for Iron's Spellbooks' event posted on the game bus when a player's mana is about to change; listeners
// may set the new value.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChangeManaEvent extends PlayerEvent {
    static {
        IronsSpellbooks.requireLoaded(ChangeManaEvent.class);
    }

    private final float oldMana;
    private float newMana;

    public ChangeManaEvent(Player player, float oldMana, float newMana) {
        super(player);
        this.oldMana = oldMana;
        this.newMana = newMana;
    }

    public float getOldMana() {
        return oldMana;
    }

    public float getNewMana() {
        return newMana;
    }

    public void setNewMana(float newMana) {
        this.newMana = newMana;
    }
}
