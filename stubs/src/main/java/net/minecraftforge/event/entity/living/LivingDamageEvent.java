// Stand-in for Forge's living damage event: the damage about to come off health, after armour; handlers may change or cancel it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;
    private float amount;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    /**
     * No setAmount, unlike Forge.
     */
    public float getAmount() {
        return amount;
    }
}
