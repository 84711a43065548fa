// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants (plain, working).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Key codes (GLFW values) and the keys that key mappings bind to. */
public final class InputConstants {
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_A = 65;
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_D = 68;
    public static final int KEY_E = 69;
    public static final int KEY_F = 70;
    public static final int KEY_G = 71;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;
    public static final int KEY_Q = 81;
    public static final int KEY_R = 82;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int KEY_X = 88;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_F2 = 291;
    public static final int KEY_F5 = 294;
    public static final int KEY_F11 = 300;
    public static final int KEY_LSHIFT = 340;

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** A key or mouse button. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's label: its character for printable keys, else the translated key name. */
        public Component getDisplayName() {
            // The character comes straight from the key code, while the game asks GLFW for the
            // name of the key on the current layout.
            if (type == Type.KEYSYM && value >= 33 && value <= 96) {
                return Component.literal(String.valueOf((char) value));
            }
            if (type == Type.MOUSE) {
                // Every mouse button gets the numbered name here, while the game first uses a
                // translated name such as the left button's when one exists.
                return Component.translatable("key.mouse", value + 1);
            }
            return Component.translatable(type.prefix + "." + value);
        }

        @Override
        public String toString() {
            return type.prefix + "." + value;
        }
    }
}
