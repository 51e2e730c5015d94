// Stand-in for Minecraft's factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }
}
