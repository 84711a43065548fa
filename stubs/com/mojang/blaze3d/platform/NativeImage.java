// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage (plain, working: pixels in an int array).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An RGBA image; as in the game, a pixel int is ABGR (red in the low byte). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * clear is ignored: a Java array always starts zeroed, while the game's native memory is
     * zeroed only when clear is true.
     */
    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format the JDK reads). */
    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) {
            throw new IOException("Could not load image: unknown format");
        }
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                setPixelRGBA(column, row, abgr);
            }
        }
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new UnsupportedOperationException("Image size mismatch while copying");
        }
        open();
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private void check(int x, int y) {
        open();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(
                    "(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        }
    }

    private void open() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}
