// Stand-in for Minecraft's mob brain: the activity it is in (idle at first).
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {
    private Activity active = Activity.IDLE;

    public boolean isActive(Activity activity) {
        return active == activity;
    }

    public boolean m_21954_(Activity activity) {
        return isActive(activity);
    }

    /**
     * Always switches here; vanilla first checks the activity's memory requirements.
     */
    public void setActiveActivityIfPossible(Activity activity) {
        active = activity;
    }

    public void m_21889_(Activity activity) {
        setActiveActivityIfPossible(activity);
    }

    private final java.util.Map<net.minecraft.world.entity.ai.memory.MemoryModuleType<?>, Object> memories = new java.util.HashMap<>();

    public void eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType<?> type) {
        memories.remove(type);
    }
}
