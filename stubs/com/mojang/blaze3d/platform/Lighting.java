// Stand-in for Mojang's Lighting: GUI light setups, no-ops (nothing is rendered).
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupFor3DItems() {
    }

    public static void setupForFlatItems() {
    }

    public static void setupForEntityInInventory() {
    }
}
