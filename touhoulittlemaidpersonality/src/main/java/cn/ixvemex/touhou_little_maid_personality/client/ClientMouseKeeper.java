/*
 * Keeps a snapshot of the cursor position taken while the mouse is released and restores it later.
 * remember() records or discards the snapshot; apply() consumes it once, writes it into
 * MouseHandler's xpos/ypos fields through reflection, then moves the system cursor there.
 */
package cn.ixvemex.touhou_little_maid_personality.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

/**
 * 在鼠标处于释放状态时记下光标位置，之后再把它写回 {@code MouseHandler} 的 xpos/ypos 字段，
 * 并把系统光标放回原处。
 */
public final class ClientMouseKeeper {
    private ClientMouseKeeper() {
    }

    /**
     * NaN in either field means no snapshot is held; both are always set or cleared together.
     */
    private static double savedX = Double.NaN;
    private static double savedY = Double.NaN;

    /**
     * 鼠标未被抓取时记下当前光标坐标（{@code handler.xpos/ypos}）；鼠标已被抓取时清空快照。
     */
    public static void remember() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.mouseHandler == null) {
            return;
        }
        if (mc.mouseHandler.isMouseGrabbed()) {
            clear();
            return;
        }
        savedX = mc.mouseHandler.xpos();
        savedY = mc.mouseHandler.ypos();
    }

    /**
     * 若有快照且鼠标未被抓取：把缓存的 xpos/ypos 反写回 MouseHandler 字段，
     * 并把系统光标移回该位置。调用后快照总会被清空。
     */
    public static void apply() {
        if (Double.isNaN(savedX) || Double.isNaN(savedY)) {
            return;
        }
        double x = savedX;
        double y = savedY;
        // Cleared before any early return, so a stale position is never applied on a later call.
        clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.mouseHandler == null) {
            return;
        }
        MouseHandler handler = mc.mouseHandler;
        if (handler.isMouseGrabbed()) {
            return;
        }
        // If xpos is written but ypos fails, xpos keeps the new value and the cursor is not moved.
        if (!writeField(handler, "xpos", x) || !writeField(handler, "ypos", y)) {
            return;
        }
        handler.setIgnoreFirstMove();
        InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(), 212993 /* GLFW_CURSOR_NORMAL */, x, y);
    }

    private static void clear() {
        savedX = Double.NaN;
        savedY = Double.NaN;
    }

    private static boolean writeField(MouseHandler handler, String name, double value) {
        try {
            Field field = MouseHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setDouble(handler, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
