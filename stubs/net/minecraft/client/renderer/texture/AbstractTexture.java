// Stand-in for Minecraft's AbstractTexture: a texture (nothing is uploaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
