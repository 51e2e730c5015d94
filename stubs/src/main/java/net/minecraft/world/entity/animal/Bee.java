// Stand-in for Minecraft's bee.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class Bee extends Animal {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType m_6336_() {
        return MobType.ARTHROPOD;
    }

    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob other) {
        return null;
    }
}
