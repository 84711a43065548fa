/*
 * Draws reward icons and notice layers from sprite regions described in a JSON metadata resource.
 * The metadata is parsed lazily on first use into an immutable name-to-sprite map, which is kept
 * until reload() clears it. icon fits a sprite into a square and centres it, falling back to a
 * per-reward streak texture. layer draws a named sprite, or nothing if the name is unknown. Both
 * go through draw, which tints, blends and scales the blit, then restores GL state.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

public final class OriginalRewardUi {
    /**
     * Null means not yet loaded. After load runs it is never null, even if parsing failed.
     */
    private static Map<String, Sprite> sprites;

    /**
     * width and height are the full texture size; x, y, w and h are the sprite's pixel rectangle
     * inside it.
     */
    private record Sprite(ResourceLocation texture, int width, int height, int x, int y, int w, int h) {
    }

    private OriginalRewardUi() {
    }

    public static void reload() {
        sprites = null;
    }

    private static void load() {
        if (sprites != null) {
            return;
        }

        Map<String, Sprite> result = new HashMap<>();
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                        "zalvinex", "mw/notice-assets.json");
        try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Icons are read before layers, so a layer with the same key replaces the icon entry.
            for (String section : new String[] {"icons", "layers"}) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(section).entrySet()) {
                    JsonObject data = entry.getValue().getAsJsonObject();
                    JsonArray bounds = data.getAsJsonArray("bounds");
                    int width = data.get("width").getAsInt();
                    int height = data.get("height").getAsInt();
                    int x = bounds.get(0).getAsInt();
                    int y = bounds.get(1).getAsInt();
                    // Bounds are corner coordinates x0, y0, x1, y1, turned into an origin and a
                    // size. For example, [10, 20, 74, 84] gives a 64 by 64 sprite at 10, 20.
                    int w = bounds.get(2).getAsInt() - x;
                    int h = bounds.get(3).getAsInt() - y;
                    // Drops entries whose rectangle is empty, negative or extends past the texture
                    // size.
                    if (width <= 0 || height <= 0 || w <= 0 || h <= 0 || x < 0 || y < 0
                                    || x + w > width || y + h > height) {
                        continue;
                    }
                    ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                                    "zalvinex",
                                    "textures/gui/mwii/" + data.get("name").getAsString() + ".png");
                    result.put(entry.getKey(), new Sprite(texture, width, height, x, y, w, h));
                }
            }
        } catch (Exception failure) {
            // A read or parse failure is logged, and entries parsed before it are kept.
            LogUtils.getLogger().warn("Could not load original reward UI metadata", failure);
        }
        // Once sprites is set, a failed load is not retried until reload() is called.
        sprites = Map.copyOf(result);
    }

    public static void icon(GuiGraphics graphics, String reward, float cx,
                            float cy, float size, int tint, float opacity) {
        load();
        Sprite sprite = sprites.get(reward);
        if (sprite == null) {
            // Unknown rewards use textures/gui/streaks/<reward>.png, treated as a whole 64 by 64
            // image.
            sprite = new Sprite(ResourceLocation.fromNamespaceAndPath(
                            "zalvinex", "textures/gui/streaks/" + reward + ".png"),
                            64, 64, 0, 0, 64, 64);
        }
        // Scales the longer side to size and centres on cx, cy. For example, a 100 by 50 sprite
        // with size 32 is drawn 32 by 16 at cx-16, cy-8.
        float fit = size / Math.max(sprite.w, sprite.h);
        draw(graphics, sprite, cx - sprite.w * fit / 2, cy - sprite.h * fit / 2,
                        sprite.w * fit, sprite.h * fit, tint, opacity, false, true);
    }

    public static void layer(GuiGraphics graphics, String name, float x, float y,
                             float w, float h, int tint, float opacity, boolean additive) {
        load();
        Sprite sprite = sprites.get(name);
        if (sprite != null) {
            // Additive layers draw the whole texture rather than the cropped rectangle.
            draw(graphics, sprite, x, y, w, h, tint, opacity, additive, !additive);
        }
    }

    private static void draw(GuiGraphics graphics, Sprite sprite, float x, float y,
                             float w, float h, int tint, float opacity,
                             boolean additive, boolean crop) {
        // Opacity at or below 0.002 skips the draw entirely.
        if (opacity <= 0.002F || w <= 0 || h <= 0) {
            return;
        }

        graphics.flush();
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        float[] shader = RenderSystem.getShaderColor().clone();
        int[] factors = {
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                        GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        };
        RenderSystem.enableBlend();
        if (additive) {
            // Additive mode adds the source colour, weighted by its alpha, onto what is already
            // drawn, which brightens it.
            RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // Tint is ARGB, and its alpha multiplies the clamped opacity. For example, tint 0x80FFFFFF
        // at opacity 1 draws at about half alpha, and a tint with zero alpha draws nothing
        // visible.
        graphics.setColor((tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F,
                        (tint & 255) / 255.0F,
                        Mth.clamp(opacity, 0.0F, 1.0F) * ((tint >>> 24) / 255.0F));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        // The blit runs at the source pixel size, and this scale stretches it to w by h so float
        // positions and sizes work. Math.max(1, …) keeps the divisor at least 1.
        graphics.pose().scale(w / Math.max(1, crop ? sprite.w : sprite.width),
                        h / Math.max(1, crop ? sprite.h : sprite.height), 1);
        try {
            graphics.blit(sprite.texture, 0, 0, crop ? sprite.w : sprite.width,
                            crop ? sprite.h : sprite.height,
                            crop ? sprite.x : 0.0F, crop ? sprite.y : 0.0F,
                            crop ? sprite.w : sprite.width, crop ? sprite.h : sprite.height,
                            sprite.width, sprite.height);
        } finally {
            // State is restored after the blit, even if it throws: pose first, then colour, blend
            // factors and the blend switch.
            graphics.pose().popPose();
            graphics.setColor(shader[0], shader[1], shader[2], shader[3]);
            RenderSystem.blendFuncSeparate(factors[0], factors[1], factors[2], factors[3]);
            if (!blend) {
                RenderSystem.disableBlend();
            }
        }
    }
}
