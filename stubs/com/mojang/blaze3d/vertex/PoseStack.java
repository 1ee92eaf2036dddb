// Stand-in for Mojang's PoseStack: keeps only the translation, so recorders can tell where things are drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] top = {0, 0, 0};

    public void pushPose() {
        stack.push(top.clone());
    }

    public void popPose() {
        top = stack.pop();
    }

    /**
     * Unlike the real class, offsets ignore scale and rotation.
     */
    public void translate(double x, double y, double z) {
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    public void translate(float x, float y, float z) {
        translate((double) x, (double) y, (double) z);
    }

    public void scale(float x, float y, float z) {
    }

    public void mulPose(Quaternionf rotation) {
    }

    /** The current translation: x, y, z. */
    public double[] translation() {
        return top.clone();
    }
}
