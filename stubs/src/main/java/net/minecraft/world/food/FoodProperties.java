// Stand-in for Minecraft's food values.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int m_38744_() {
        return nutrition;
    }

    /** The 1.20 saturation modifier (saturation = nutrition * modifier * 2). */
    public float m_38745_() {
        return nutrition == 0 ? 0.0F : saturation / (nutrition * 2.0F);
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;

        public Builder fast() {
            this.eatSeconds = 0.8F;
            return this;
        }

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float modifier) {
            this.saturationModifier = modifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds);
        }
    }

    /** The effects eating may give; the builder here sets none. */
    public java.util.List<PossibleEffect> effects() {
        // Always an empty list here, unlike Minecraft, whose food keeps the effects its builder
        // added.
        return java.util.List.of();
    }

    /** An effect eating gives with the given chance. */
    public record PossibleEffect(net.minecraft.world.effect.MobEffectInstance effect, float probability) {
    }
}
