// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.RenderTarget (plain, working: no GPU memory).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;

/** A framebuffer record: size, ids, clear colour and stencil flag; binding goes to GlStateManager. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private boolean stencilEnabled;

    /**
     * useDepth is ignored in this stub, while the game's RenderTarget keeps it and gives the
     * target a depth buffer when it is set.
     */
    protected RenderTarget(boolean useDepth) {
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        frameBufferId = GlStateManager.genId();
        colorTextureId = GlStateManager.genId();
    }

    public void destroyBuffers() {
        if (GlStateManager.drawFramebuffer() == frameBufferId) {
            GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, 0);
        }
        frameBufferId = colorTextureId = -1;
    }

    /**
     * No depth moves in this stub, while the game's version blits the other target's depth buffer
     * into this one.
     */
    public void copyDepthFrom(RenderTarget other) {
        GlStateManager._glBindFramebuffer(GlConst.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GlStateManager._glBindFramebuffer(GlConst.GL_DRAW_FRAMEBUFFER, frameBufferId);
        GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, 0);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /**
     * Only binds and unbinds in this stub; the game's clear also clears the colour buffer (and
     * depth, when present).
     */
    public void clear(boolean clearError) {
        bindWrite(true);
        unbindWrite();
    }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, frameBufferId);
    }

    public void unbindWrite() {
        GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, 0);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void enableStencil() {
        stencilEnabled = true;
    }
}
