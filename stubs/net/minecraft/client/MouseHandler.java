// Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler (plain, working).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** The mouse: cursor position in window pixels, grab state, and the host's button and wheel input. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** Captures the mouse for playing; the cursor goes to the centre of the window. */
    public void grabMouse() {
        if (!minecraft.isWindowActive() || mouseGrabbed) {
            return;
        }
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    public void releaseMouse() {
        if (!mouseGrabbed) {
            return;
        }
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        GLFW.glfwSetInputMode(minecraft.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    /** Host: the cursor moved to window pixel (x, y); a grabbed mouse turns the player, an open screen sees the move. */
    public void onMove(double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), x, y);
        if (mouseGrabbed && minecraft.screen == null && minecraft.player != null) {
            // Playing: the mouse turns the player (scaled by the sensitivity option).
            double speed = Math.pow(minecraft.options.sensitivity().get() * 0.6 + 0.2, 3) * 8.0;
            minecraft.player.turn(dx * speed, dy * speed * (minecraft.options.invertYMouse().get() ? -1 : 1));
        }
        if (minecraft.screen != null) {
            double scale = minecraft.getWindow().getGuiScale();
            minecraft.screen.mouseMoved(x / scale, y / scale);
            if (activeButton >= 0) {
                minecraft.screen.mouseDragged(x / scale, y / scale, activeButton, dx / scale, dy / scale);
            }
        }
    }

    /**
     * Host: a mouse button was pressed or released. Posts InputEvent.MouseButton.Pre; unless it is cancelled, an
     * open screen gets the click, else the key mappings bound to the button follow it.
     */
    public void onPress(int button, int action, int modifiers) {
        long window = minecraft.getWindow().getWindow();
        GLFW.hostSetMouseButton(window, button, action == GLFW.GLFW_PRESS);
        activeButton = action == GLFW.GLFW_PRESS ? button : -1;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) {
            return;
        }
        if (minecraft.screen != null) {
            double scale = minecraft.getWindow().getGuiScale();
            if (action == GLFW.GLFW_PRESS) {
                minecraft.screen.mouseClicked(xpos / scale, ypos / scale, button);
            } else {
                minecraft.screen.mouseReleased(xpos / scale, ypos / scale, button);
            }
            return;
        }
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == GLFW.GLFW_PRESS);
    }
}
