// Stand-in for Iron's Spellbooks' source of a cast: from the spell book.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;

public enum CastSource {
    SPELLBOOK;

    static {
        IronsSpellbooks.requireLoaded(CastSource.class);
    }
}
