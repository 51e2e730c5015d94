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

    /** Moving and turning the pose change nothing kept here (only the scale is kept; nothing is drawn). */
    public void translate(double x, double y, double z) {
    }

    public void mulPose(org.joml.Quaternionf rotation) {
    }

    /** The current pose, as a matrix of its scale. */
    public Pose last() {
        float[] scale = poses.peek();
        return new Pose(new org.joml.Matrix4f().scaling(scale[0], scale[1], scale[2]));
    }

    public record Pose(org.joml.Matrix4f pose) {
    }
}
