// Stand-in for the game's GPU state switches. Nothing is drawn here, so they change nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * These do nothing here, unlike the game, where each one changes GPU render state.
     */
    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
