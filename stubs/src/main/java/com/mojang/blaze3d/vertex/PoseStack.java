// Stand-in for the renderer's matrix stack: keeps the scale of each pushed pose (nothing is drawn).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new float[]{1.0F, 1.0F, 1.0F});
    }

    public void pushPose() {
        poses.push(poses.peek().clone());
    }

    public void m_85836_() {
        pushPose();
    }

    public void scale(float x, float y, float z) {
        float[] pose = poses.peek();
        pose[0] *= x;
        pose[1] *= y;
        pose[2] *= z;
    }

    public void m_85841_(float x, float y, float z) {
        scale(x, y, z);
    }

    public void popPose() {
        poses.pop();
    }

    public void m_85849_() {
        popPose();
    }

    /** The current x, y and z scale. */
    public float[] currentScale() {
        return poses.peek().clone();
    }

    public int depth() {
        return poses.size();
    }
}
