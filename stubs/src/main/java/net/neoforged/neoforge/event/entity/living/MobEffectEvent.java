// Stand-in for NeoForge's effect events.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Asked before an effect is added: DO_NOT_APPLY keeps it off. */
    public static class Applicable extends MobEffectEvent {
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /**
         * DEFAULT gives true here; NeoForge's DEFAULT instead asks the entity whether it can be
         * affected by the effect, and NeoForge also has an APPLY result.
         */
        public boolean getApplicationResult() {
            return result != Result.DO_NOT_APPLY;
        }

        public enum Result {
            DEFAULT, DO_NOT_APPLY
        }
    }

    public static class Added extends MobEffectEvent {
        public Added(LivingEntity entity, MobEffectInstance effectInstance) {
            super(entity, effectInstance);
        }
    }
}
