// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.AbstractTexture (plain, working).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

/** A texture object with its (stand-in) GL id, taken when first asked for. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = GlStateManager.genId();
        }
        return id;
    }

    /** Linear (blur) or nearest filtering, with or without mipmaps. */
    public void setFilter(boolean blur, boolean mipmap) {
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
        releaseId();
    }
}
