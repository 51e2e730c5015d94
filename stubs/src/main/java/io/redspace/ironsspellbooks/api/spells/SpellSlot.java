// Stand-in for Iron's Spellbooks' slot of a spell container: the entry it holds and its index.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;

public final class SpellSlot {
    static {
        IronsSpellbooks.requireLoaded(SpellSlot.class);
    }

    private final SpellData data;
    private final int index;

    public SpellSlot(SpellData data, int index) {
        this.data = data;
        this.index = index;
    }

    public SpellData spellData() {
        return data;
    }

    public AbstractSpell getSpell() {
        return data.getSpell();
    }

    public int getLevel() {
        return data.getLevel();
    }

    public int index() {
        return index;
    }
}
