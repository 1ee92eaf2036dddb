// Stand-in for Mojang's NativeImage: decodes a PNG with javax.imageio to learn its size.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) {
            throw new IOException("Not a readable image");
        }
        return new NativeImage(img.getWidth(), img.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Empty in this stub, which holds no pixels, whereas Minecraft's NativeImage frees its native
     * pixel memory here.
     */
    @Override
    public void close() {
    }
}
