// Stand-in for Iron's Spellbooks' spell entry: a spell and its level; EMPTY marks a free slot.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;

public final class SpellData {
    static {
        IronsSpellbooks.requireLoaded(SpellData.class);
    }

    public static final SpellData EMPTY = new SpellData(null, 0);
    private final AbstractSpell spell;
    private final int level;

    public SpellData(AbstractSpell spell, int level) {
        this.spell = spell;
        this.level = level;
    }

    public AbstractSpell getSpell() {
        return spell;
    }

    public int getLevel() {
        return level;
    }
}
