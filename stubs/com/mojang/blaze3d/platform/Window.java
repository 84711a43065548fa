// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window (plain, working: no real window).
package com.mojang.blaze3d.platform;

/** The game window: a handle and a size, with the GUI scale applied to give the GUI size. */
public final class Window {
    private final long window;
    private int width;
    private int height;
    private double guiScale;

    public Window(long window, int width, int height, double guiScale) {
        this.window = window;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long getWindow() {
        return window;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
