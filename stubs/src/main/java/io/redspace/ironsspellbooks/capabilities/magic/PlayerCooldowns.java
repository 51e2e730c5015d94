// Stand-in for Iron's Spellbooks' spell cooldowns of one caster: ticks left per spell, counted down each tick.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.HashMap;
import java.util.Map;

public final class PlayerCooldowns {
    static {
        IronsSpellbooks.requireLoaded(PlayerCooldowns.class);
    }

    private final Map<String, Integer> ticksLeft = new HashMap<>();

    public boolean isOnCooldown(AbstractSpell spell) {
        return ticksLeft.containsKey(spell.getSpellId());
    }

    public void addCooldown(AbstractSpell spell, int ticks) {
        if (ticks > 0) {
            ticksLeft.put(spell.getSpellId(), ticks);
        }
    }

    public void tick() {
        ticksLeft.replaceAll((spell, ticks) -> ticks - 1);
        ticksLeft.values().removeIf(ticks -> ticks <= 0);
    }
}
