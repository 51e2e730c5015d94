// Stand-in for Minecraft's kinds of mob brain memory (only those the mod names).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
