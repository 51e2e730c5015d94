// Stand-in for Minecraft's mob with an age (negative: a baby).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob other);

    public int getAge() {
        return age;
    }

    public int m_146764_() {
        return getAge();
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void m_146762_(int age) {
        setAge(age);
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only Age is written here; Minecraft also saves ForcedAge.
        tag.putInt("Age", age);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        age = tag.getInt("Age");
    }
}
