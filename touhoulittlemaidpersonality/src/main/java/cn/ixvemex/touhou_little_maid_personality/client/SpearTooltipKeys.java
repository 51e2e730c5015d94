/*
 * Reports whether either Alt key is currently pressed in the game window, reading GLFW directly,
 * and returns false when not running on the client distribution.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.lwjgl.glfw.GLFW;

// Client-only modifier probe for the spear tooltip.
public final class SpearTooltipKeys {
    private SpearTooltipKeys() {}

    public static boolean isAltDown() {
        // Checked first so that a non-client distribution never reaches the client window lookup.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return false;
        }
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }
}
