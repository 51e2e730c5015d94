// Stand-in for Minecraft's factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Types are looked up in the fixed DamageTypes.REGISTRY here, while the game builds this
     * factory from a registry access with its data-loaded types.
     */
    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.REGISTRY.holderFor(key.location()), direct, causing);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC, null, null);
    }

    public DamageSource m_269341_() {
        return generic();
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL, null, null);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC, null, null);
    }

    public DamageSource m_269425_() {
        return magic();
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    public DamageSource m_269549_() {
        return onFire();
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return mobAttack(mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource m_269075_(Player player) {
        return playerAttack(player);
    }
}
