// Stand-in for Minecraft's AI goal. 1.20 subclasses override the obfuscated hooks, which the readable ones hand
// on to.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public boolean canUse() {
        return m_8036_();
    }

    public boolean m_8036_() {
        return false;
    }

    public boolean canContinueToUse() {
        return m_8045_();
    }

    public boolean m_8045_() {
        return canUse();
    }

    public void start() {
        m_8056_();
    }

    public void m_8056_() {
    }

    public void stop() {
        m_8041_();
    }

    public void m_8041_() {
    }

    public void tick() {
        m_8037_();
    }

    public void m_8037_() {
    }
}
