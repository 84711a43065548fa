// Stand-in for LWJGL 3's org.lwjgl.glfw.GLFW (plain, working: input state only, no real window).
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The GLFW constants and the few input functions called, over per-window input state that the host sets. */
public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_REPEAT = 2;

    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_MOUSE_BUTTON_MIDDLE = 2;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_Q = 81;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_KP_ENTER = 335;

    public static final int GLFW_CURSOR = 0x00033001;
    public static final int GLFW_CURSOR_NORMAL = 0x00034001;
    public static final int GLFW_CURSOR_HIDDEN = 0x00034002;
    public static final int GLFW_CURSOR_DISABLED = 0x00034003;

    private static final class WindowState {
        final Set<Integer> keys = new HashSet<>();
        final Set<Integer> buttons = new HashSet<>();
        final Map<Integer, Integer> inputModes = new HashMap<>();
    }

    private static final Map<Long, WindowState> WINDOWS = new HashMap<>();

    private GLFW() {
    }

    private static synchronized WindowState state(long window) {
        return WINDOWS.computeIfAbsent(window, key -> new WindowState());
    }

    public static int glfwGetKey(long window, int key) {
        return state(window).keys.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return state(window).buttons.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /**
     * Empty here, so nothing moves, unlike GLFW, which moves the cursor within the window's
     * content area.
     */
    public static void glfwSetCursorPos(long window, double x, double y) {
    }

    /**
     * Only records the value, unchecked, unlike GLFW, which rejects unknown modes and applies
     * cursor modes such as hiding or capturing the cursor.
     */
    public static void glfwSetInputMode(long window, int mode, int value) {
        state(window).inputModes.put(mode, value);
    }

    /** Host: a key goes down or up on a window. */
    public static void hostSetKey(long window, int key, boolean down) {
        if (down) {
            state(window).keys.add(key);
        } else {
            state(window).keys.remove(key);
        }
    }

    /** Host: a mouse button goes down or up on a window. */
    public static void hostSetMouseButton(long window, int button, boolean down) {
        if (down) {
            state(window).buttons.add(button);
        } else {
            state(window).buttons.remove(button);
        }
    }
}
