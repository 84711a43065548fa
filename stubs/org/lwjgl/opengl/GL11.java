// Stand-in for LWJGL 3's org.lwjgl.opengl.GL11 (plain, working: a GL state record, draws nothing).
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The plain renderer's "GL context": capabilities and the integer/boolean state that the host's
 * {@code GlStateManager} sets are kept here, so {@code glIsEnabled}/{@code glGet*} read them back.
 */
public class GL11 {
    public static final int GL_NEAREST = 9728;
    public static final int GL_COLOR_BUFFER_BIT = 16384;
    public static final int GL_LEQUAL = 515;
    public static final int GL_ONE = 1;
    public static final int GL_ZERO = 0;
    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_CULL_FACE = 2884;
    public static final int GL_DEPTH_TEST = 2929;
    public static final int GL_DEPTH_WRITEMASK = 2930;
    public static final int GL_DEPTH_FUNC = 2932;
    public static final int GL_STENCIL_TEST = 2960;
    public static final int GL_BLEND = 3042;
    public static final int GL_SCISSOR_TEST = 3089;
    public static final int GL_POLYGON_OFFSET_FILL = 32823;

    private static final Set<Integer> ENABLED = new HashSet<>();
    private static final Map<Integer, Integer> INTEGERS = new HashMap<>();
    private static boolean depthMask = true;

    static {
        INTEGERS.put(GL_DEPTH_FUNC, 513);
        INTEGERS.put(GL14.GL_BLEND_SRC_RGB, GL_ONE);
        INTEGERS.put(GL14.GL_BLEND_DST_RGB, GL_ZERO);
        INTEGERS.put(GL14.GL_BLEND_SRC_ALPHA, GL_ONE);
        INTEGERS.put(GL14.GL_BLEND_DST_ALPHA, GL_ZERO);
        INTEGERS.put(GL14.GL_BLEND_EQUATION, GL14.GL_FUNC_ADD);
    }

    protected GL11() {
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    public static void glDepthFunc(int func) {
        INTEGERS.put(GL_DEPTH_FUNC, func);
    }

    public static void glDepthMask(boolean flag) {
        depthMask = flag;
    }

    public static int glGetInteger(int name) {
        return INTEGERS.getOrDefault(name, 0);
    }

    public static boolean glGetBoolean(int name) {
        if (name == GL_DEPTH_WRITEMASK) {
            return depthMask;
        }
        return glGetInteger(name) != 0;
    }

    /** Host side of the GL14/GL30 calls: stores an integer state value. */
    static void set(int name, int value) {
        INTEGERS.put(name, value);
    }
}
