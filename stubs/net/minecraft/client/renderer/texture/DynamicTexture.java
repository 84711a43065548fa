// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.DynamicTexture (plain, working).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture over an image the code paints; {@link #upload()} counts the uploads. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        if (pixels != null) {
            uploads++;
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Host: how often the pixels were sent to the (stand-in) GPU. */
    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
