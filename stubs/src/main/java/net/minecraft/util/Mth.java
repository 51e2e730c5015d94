// Stand-in for Minecraft's math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double m_14008_(double value, double min, double max) {
        return clamp(value, min, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return clamp(value, min, max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double atan2(double y, double x) {
        // This is exact here, while the game's Mth.atan2 uses a lookup-table approximation, so
        // results can differ slightly.
        return Math.atan2(y, x);
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
