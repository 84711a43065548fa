// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyboardHandler (plain, working).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** The keyboard: the host feeds key presses and typed characters; an open screen gets them first. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Host: a key was pressed, repeated or released. With a screen open the screen handles it (Esc closes it),
     * otherwise the key mappings bound to the key follow it; then InputEvent.Key is posted.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        GLFW.hostSetKey(window, key, action != GLFW.GLFW_RELEASE);
        if (minecraft.screen != null) {
            if (action != GLFW.GLFW_RELEASE) {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
        } else if (action != GLFW.GLFW_REPEAT) {
            KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), action == GLFW.GLFW_PRESS);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** Host: a character was typed; an open screen takes it. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null && Character.isBmpCodePoint(codePoint)) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        }
    }
}
