// Stand-in for Minecraft's Villager (its trades are not simulated).
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        // Gives no baby here; Minecraft's villagers breed.
        return null;
    }

    @Override
    protected void m_7604_() {
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
    }
}
