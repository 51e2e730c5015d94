// Stand-in for Minecraft's goal of following a nearby player who holds a tempting item.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Ingredient;

public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    protected final PathfinderMob f_25924_;
    private final double speedModifier;
    private final Ingredient items;
    protected Player player;

    /**
     * canScare is ignored; vanilla ends the goal when a close player moves sharply.
     */
    public TemptGoal(PathfinderMob mob, double speedModifier, Ingredient items, boolean canScare) {
        this.mob = mob;
        this.f_25924_ = mob;
        this.speedModifier = speedModifier;
        this.items = items;
    }

    @Override
    public boolean m_8036_() {
        player = null;
        for (Player candidate : mob.level().players()) {
            if (candidate.distanceToSqr(mob) <= 100.0D
                    && (items.test(candidate.getMainHandItem()) || items.test(candidate.getOffhandItem()))) {
                player = candidate;
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8037_() {
        if (player != null) {
            // No stop near the player, unlike vanilla.
            mob.getNavigation().moveTo(player, speedModifier);
        }
    }

    @Override
    public void m_8041_() {
        player = null;
        mob.getNavigation().stop();
    }
}
