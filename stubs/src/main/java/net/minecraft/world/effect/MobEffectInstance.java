// Stand-in for Minecraft's running effect: which effect, for how long, how strong.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    /**
     * The ambient and visible flags are dropped in this stub; Minecraft keeps both on the
     * instance.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), duration, amplifier);
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffect m_19544_() {
        return effect.value();
    }

    public int m_19564_() {
        return getAmplifier();
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Counts the instance down by one tick; returns false when it has run out. */
    public boolean tick() {
        // Only counts down here, and a duration of -1 just keeps falling and gives false;
        // Minecraft's tick also applies the effect and treats -1 as infinite.
        return --duration > 0;
    }
}
