// Stand-in for Minecraft's goal of standing still while trading.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.npc.AbstractVillager;

public class TradeWithPlayerGoal extends Goal {
    private final AbstractVillager mob;

    public TradeWithPlayerGoal(AbstractVillager mob) {
        this.mob = mob;
    }

    @Override
    public boolean m_8036_() {
        // Minecraft also needs the mob grounded and out of water.
        return mob.isAlive() && mob.isTrading() && mob.getTradingPlayer().distanceToSqr(mob) <= 16.0D;
    }

    @Override
    public void m_8056_() {
        mob.getNavigation().stop();
    }

    @Override
    public void m_8041_() {
        mob.setTradingPlayer(null);
    }
}
