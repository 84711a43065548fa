// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.pipeline.MainTarget (plain, working).
package com.mojang.blaze3d.pipeline;

/** The window's main framebuffer (the client's {@code getMainRenderTarget()}). */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        resize(width, height, false);
    }
}
