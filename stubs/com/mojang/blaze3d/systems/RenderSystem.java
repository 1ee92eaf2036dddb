// Stand-in for Mojang's RenderSystem: GL state switches, all no-ops (nothing is rendered).
package com.mojang.blaze3d.systems;

public class RenderSystem {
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
