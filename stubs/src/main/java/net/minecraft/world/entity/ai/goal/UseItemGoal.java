// Stand-in for Minecraft's goal of using an item while a condition holds: the mob holds and uses the item, then
// puts it away.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import java.util.function.Predicate;

public class UseItemGoal<T extends Mob> extends Goal {
    private final T mob;
    private final ItemStack item;
    private final Predicate<? super T> canUseSelector;

    /**
     * finishUsingSound is ignored here; Minecraft plays it when the item is put away.
     */
    public UseItemGoal(T mob, ItemStack item, SoundEvent finishUsingSound, Predicate<? super T> canUseSelector) {
        this.mob = mob;
        this.item = item;
        this.canUseSelector = canUseSelector;
    }

    @Override
    public boolean m_8036_() {
        return canUseSelector.test(mob);
    }

    @Override
    public boolean m_8045_() {
        return mob.isUsingItem();
    }

    @Override
    public void m_8056_() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, item.copy());
        mob.startUsingItem(InteractionHand.MAIN_HAND);
    }

    @Override
    public void m_8041_() {
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }
}
