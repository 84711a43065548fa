/*
 * Draws HUD textures from the mod's gui/mwii folder at a given opacity, plus an edge vignette for
 * bomb drone mode. Each texture draw first flushes pending GUI batches and snapshots the GL blend
 * enable flag, blend factors and shader colour. It then applies standard alpha blending, using the
 * opacity as the colour alpha. Everything is restored in a finally block, so later HUD drawing
 * sees the old state even if the blit throws.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class OriginalHud {
    private OriginalHud() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/gui/mwii/" + name + ".png");
    }

    /**
     * Returns false without drawing when the size or opacity rules out a draw, or when the texture
     * resource does not exist. Callers can use the result to tell whether anything appeared.
     */
    public static boolean layer(GuiGraphics graphics, String name, int x, int y, int width, int height, float opacity) {
        return drawTexture(graphics, texture(name), x, y, width, height, opacity);
    }

    /**
     * Draws the sub-rectangle at u, v of size sourceWidth by sourceHeight, taken from a
     * textureWidth by textureHeight image, stretched to width by height. Unlike layer, it does not
     * check that the texture exists.
     */
    public static void region(GuiGraphics graphics, String name, int x, int y, int width,
                              int height, int u, int v, int sourceWidth, int sourceHeight,
                              int textureWidth, int textureHeight,
                              float opacity) {
        if (width <= 0 || height <= 0 || opacity <= 0.0F) {
            return;
        }

        // Flushing first makes already queued draws render with the current colour and blend,
        // before these are changed below.
        graphics.flush();
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        int[] functions = blendFactors();
        // Copied so the saved colour keeps its old values after setColor changes the shader
        // colour.
        float[] shaderColor = RenderSystem.getShaderColor().clone();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, Mth.clamp(opacity, 0.0F, 1.0F));

        try {
            graphics.blit(texture(name), x, y, width, height, u, v, sourceWidth, sourceHeight,
                            textureWidth, textureHeight);
        } finally {
            graphics.setColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            restoreBlendFactors(functions);

            // Blend is switched off again only if it was off before this call.
            if (!blendEnabled) {
                RenderSystem.disableBlend();
            }
        }
    }

    private static boolean drawTexture(GuiGraphics graphics, ResourceLocation texture, int x, int y,
                                       int width, int height, float opacity) {
        if (width <= 0 || height <= 0 || opacity <= 0.0F) {
            return false;
        }

        if (Minecraft.getInstance().getResourceManager().getResource(texture).isEmpty()) {
            return false;
        }

        graphics.flush();
        boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        int[] functions = blendFactors();
        float[] shaderColor = RenderSystem.getShaderColor().clone();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, Mth.clamp(opacity, 0.0F, 1.0F));

        try {
            // A 1 by 1 region of a texture declared as 1 by 1 maps the whole image onto the target
            // rectangle.
            graphics.blit(texture, x, y, width, height, 0.0F, 0.0F, 1, 1, 1, 1);
        } finally {
            graphics.setColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            restoreBlendFactors(functions);

            if (!blendEnabled) {
                RenderSystem.disableBlend();
            }
        }

        return true;
    }

    public static void remote(GuiGraphics graphics) {
        if (!TacticalClient.state.mode().equals("bomb_drone")) {
            return;
        }

        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // The vignette depth is one fourteenth of the shorter screen side, with a minimum of 3
        // pixels.
        int edge = Math.max(3, Math.min(w, h) / 14);
        for (int i = 0; i < edge; i++) {
            // Alpha falls off quadratically from 66 at the outermost row toward 0. For example,
            // with edge 17, row 8 gets 66 × 0.529² ≈ 18.
            int alpha = (int) (66.0 * Math.pow(1.0 - i / (double) edge, 2.0));
            // Alpha goes into the top byte over a fixed dark RGB. Each step draws a one-pixel
            // rectangle outline inset by i.
            int color = (alpha << 24) | 0x03090B;
            graphics.hLine(i, w - i - 1, i, color);
            graphics.hLine(i, w - i - 1, h - i - 1, color);
            graphics.vLine(i, i, h - i - 1, color);
            graphics.vLine(w - i - 1, i, h - i - 1, color);
        }
    }

    /**
     * Reads the four separate RGB and alpha blend factors, so restoreBlendFactors can set them
     * back exactly.
     */
    private static int[] blendFactors() {
        return new int[] {
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                        GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                        GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        };
    }

    private static void restoreBlendFactors(int[] functions) {
        RenderSystem.blendFuncSeparate(functions[0], functions[1], functions[2], functions[3]);
    }
}
