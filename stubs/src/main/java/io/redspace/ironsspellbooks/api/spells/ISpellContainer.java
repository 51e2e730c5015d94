// Stand-in for Iron's Spellbooks' spell container: the spell slots a stack holds (a spell book has as many as
// it was made with), kept on the stack. Spells are written into it as the inscription table would (addSpell).
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.item.SpellBook;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ISpellContainer {
    boolean LOADED = IronsSpellbooks.requireLoaded(ISpellContainer.class);
    DataComponentType<ISpellContainer> SPELL_CONTAINER = new DataComponentType<>(IronsSpellbooks.MOD_ID + ":spell_container");

    static boolean isSpellContainer(ItemStack stack) {
        return stack.has(SPELL_CONTAINER) || stack.getItem() instanceof SpellBook;
    }

    /** The stack's container, made empty on a spell book the first time; null for any other stack without one. */
    static ISpellContainer get(ItemStack stack) {
        ISpellContainer container = stack.get(SPELL_CONTAINER);
        if (container == null && stack.getItem() instanceof SpellBook book) {
            container = new Slots(book.getMaxSpellSlots());
            stack.set(SPELL_CONTAINER, container);
        }
        return container;
    }

    SpellSlot[] getAllSpells();

    List<SpellSlot> getActiveSpells();

    int getIndexForSpell(AbstractSpell spell);

    /** Writes a spell into the first free slot; false when the container is full or already holds it. */
    boolean addSpell(AbstractSpell spell, int level);

    final class Slots implements ISpellContainer {
        private final SpellSlot[] slots;

        Slots(int size) {
            slots = new SpellSlot[size];
            for (int i = 0; i < size; i++) {
                slots[i] = new SpellSlot(SpellData.EMPTY, i);
            }
        }

        @Override
        public SpellSlot[] getAllSpells() {
            return Arrays.copyOf(slots, slots.length);
        }

        @Override
        public List<SpellSlot> getActiveSpells() {
            List<SpellSlot> active = new ArrayList<>();
            for (SpellSlot slot : slots) {
                if (slot.spellData() != SpellData.EMPTY) {
                    active.add(slot);
                }
            }
            return active;
        }

        @Override
        public int getIndexForSpell(AbstractSpell spell) {
            for (SpellSlot slot : slots) {
                if (spell != null && slot.getSpell() == spell) {
                    return slot.index();
                }
            }
            return -1;
        }

        @Override
        public boolean addSpell(AbstractSpell spell, int level) {
            if (getIndexForSpell(spell) >= 0) {
                return false;
            }
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].spellData() == SpellData.EMPTY) {
                    slots[i] = new SpellSlot(new SpellData(spell, level), i);
                    return true;
                }
            }
            return false;
        }
    }
}
