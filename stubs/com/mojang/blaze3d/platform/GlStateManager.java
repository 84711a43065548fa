// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlStateManager (plain, working: keeps GL state, draws nothing).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public class GlStateManager {
    private static int drawFramebuffer;
    private static int nextId = 1;

    private GlStateManager() {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == GlConst.GL_DRAW_FRAMEBUFFER || target == GlConst.GL_FRAMEBUFFER) {
            drawFramebuffer = framebuffer;
        }
    }

    public static void _enableScissorTest() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }

    /** No pixels move in the plain renderer. */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }

    /** Host: the framebuffer bound for drawing (0 = the window). */
    public static int drawFramebuffer() {
        return drawFramebuffer;
    }

    /** Host: a fresh GL object name (textures, framebuffers). */
    public static int genId() {
        return nextId++;
    }

    public enum SourceFactor {
        ONE(1), SRC_ALPHA(770);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(0), ONE(1), ONE_MINUS_SRC_ALPHA(771);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
