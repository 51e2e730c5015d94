// Stand-in for NeoForge's record of one hit: its source and the damage it will deal.
package net.neoforged.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    private final DamageSource source;
    private float newDamage;

    public DamageContainer(DamageSource source, float damage) {
        this.source = source;
        this.newDamage = damage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }
}
