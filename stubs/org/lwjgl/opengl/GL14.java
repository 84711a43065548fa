// Stand-in for LWJGL 3's org.lwjgl.opengl.GL14 (plain, working: constants and the blend state).
package org.lwjgl.opengl;

public class GL14 extends GL11 {
    public static final int GL_BLEND_DST_RGB = 32968;
    public static final int GL_BLEND_SRC_RGB = 32969;
    public static final int GL_BLEND_DST_ALPHA = 32970;
    public static final int GL_BLEND_SRC_ALPHA = 32971;
    public static final int GL_FUNC_ADD = 32774;
    public static final int GL_BLEND_EQUATION = 32777;

    protected GL14() {
    }

    /**
     * Stores the factors without checking them, unlike OpenGL, which rejects invalid values with
     * GL_INVALID_ENUM.
     */
    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        set(GL_BLEND_SRC_RGB, srcRgb);
        set(GL_BLEND_DST_RGB, dstRgb);
        set(GL_BLEND_SRC_ALPHA, srcAlpha);
        set(GL_BLEND_DST_ALPHA, dstAlpha);
    }

    public static void glBlendEquation(int mode) {
        set(GL_BLEND_EQUATION, mode);
    }
}
