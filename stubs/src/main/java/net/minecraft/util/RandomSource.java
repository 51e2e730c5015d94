// Stand-in for Minecraft's random source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * This is backed by java.util.Random here, while the game's interface also offers forking,
     * reseeding and ranged draws.
     */
    static RandomSource create() {
        return new Simple(new Random());
    }

    static RandomSource create(long seed) {
        return new Simple(new Random(seed));
    }

    int nextInt(int bound);

    default int m_188503_(int bound) {
        return nextInt(bound);
    }

    float nextFloat();

    default float m_188501_() {
        return nextFloat();
    }

    default boolean m_188499_() {
        return nextBoolean();
    }

    double nextDouble();

    boolean nextBoolean();

    double nextGaussian();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        public int nextInt(int bound) { return random.nextInt(bound); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public double nextGaussian() { return random.nextGaussian(); }
    }

    default double m_188583_() {
        return nextGaussian();
    }

    default double m_188500_() {
        return nextDouble();
    }

    static RandomSource m_216327_() {
        return create();
    }
}
