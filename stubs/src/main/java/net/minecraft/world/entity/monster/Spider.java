// Stand-in for Minecraft's spider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType m_6336_() {
        return MobType.ARTHROPOD;
    }
}
