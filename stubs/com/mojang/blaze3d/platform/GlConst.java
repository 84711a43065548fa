// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.GlConst (plain, working).
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_READ_FRAMEBUFFER = 36008;
    public static final int GL_DRAW_FRAMEBUFFER = 36009;
    public static final int GL_FRAMEBUFFER = 36160;

    private GlConst() {
    }
}
