// Stand-in for Iron's Spellbooks' event posted on the game bus when the level a caster casts a spell at is asked;
// listeners add levels.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class ModifySpellLevelEvent extends Event {
    static {
        IronsSpellbooks.requireLoaded(ModifySpellLevelEvent.class);
    }

    private final AbstractSpell spell;
    private final LivingEntity entity;
    private int level;

    public ModifySpellLevelEvent(AbstractSpell spell, LivingEntity entity, int level) {
        this.spell = spell;
        this.entity = entity;
        this.level = level;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public int getLevel() {
        return level;
    }

    public void addLevels(int levels) {
        level += levels;
    }
}
