/*
 * Computes cabin light levels for the gunship station and chopper views from fixed lamp positions
 * and merges them into the raw packed world light. Profile.level shifts the query point by the
 * profile offset and keeps the brightest lamp falloff. Profile.light then raises block light to
 * that level, with the gunship path also capping sky light at 3. renderChopperFixture draws the
 * visible chopper lamp at the same spot as the first chopper source.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Distance-based light levels from fixed cabin lamps. */
public final class GunshipCabinLighting {
    /**
     * The x, y, z offset is added to every query point; chopper selects the lamp table, the lower
     * level floor and the sky-light handling.
     */
    public record Profile(float x, float y, float z, boolean chopper) {
        public Profile(float x, float y, float z) { this(x, y, z, false); }
        int level(float px, float py, float pz) {
            // Gunship levels start at a floor of 6, chopper at 0. Each source is {x, y, z, peak,
            // falloff} and loses 8 levels per falloff distance: a gunship point 2.5 blocks from a
            // 15/5 lamp gets 15 - 2.5 * 8 / 5 = 11.
            float level = chopper ? 0 : 6; px += x; py += y; pz += z;
            for (float[] s : (chopper ? CHOPPER_SOURCES : SOURCES)) {
                float dx = px - s[0], dy = py - s[1], dz = pz - s[2];
                float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                level = Math.max(level, s[3] - distance * 8 / s[4]);
            }
            // Rounded, then clamped to 6..15 for the gunship or 0..15 for the chopper.
            return Math.clamp(Math.round(level), chopper ? 0 : 6, 15);
        }
        int light(int raw, int l) {
            if (chopper) {
                // Chopper keeps raw sky light untouched and only raises block light to at least l.
                return LightTexture.pack(Math.max(LightTexture.block(raw), l), LightTexture.sky(raw));
            }
            return GunshipCabinLighting.light(raw, l);
        }
    }
    public static final Profile STATION = new Profile(0, 0, 0), CHOPPER = new Profile(0, 0, 0, true);
    private static final float[][] SOURCES = {{0, 3.65f, -0.8f, 15, 5}, {0, 3.65f, 1.9f, 15, 5},
            {-0.25f, 1.7f, -1.6f, 12, 2.7f}};
    private static final float[][] CHOPPER_SOURCES = {{0, -0.7f, -2.5f, 15, 2.2f}, {0, -1.2f, -2.9f, 13, 1.3f}};
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/entity/thermal_white.png");
    /**
     * Block light becomes the larger of raw and l while sky light is capped at 3, e.g. raw sky 15
     * with l 12 packs as block 12, sky 3.
     */
    public static int light(int raw, int l) { return LightTexture.pack(Math.max(LightTexture.block(raw), l), Math.min(LightTexture.sky(raw), 3)); }
    /**
     * Guarantees block light of at least 12 with the same sky cap.
     */
    public static int operatorLight(int raw) { return light(raw, 12); }

    /** Draws the full-bright chopper cabin lamp as a flat emissive quad. */
    public static void renderChopperFixture(PoseStack pose, MultiBufferSource sources) {
        VertexConsumer out = sources.getBuffer(RenderType.entityTranslucentEmissive(WHITE, false));
        // A flat 0.2 by 0.028 quad at y -0.7 with a downward normal, centered on the first chopper
        // lamp source.
        float x = 0, y = -0.7f, z = -2.5f, w = 0.10f, d = 0.014f;
        // Packed block 15, sky 0 makes the lamp full bright whatever the surrounding light.
        int tint = 0xFFC8E4E7, fullBright = LightTexture.pack(15, 0);
        out.addVertex(pose.last().pose(), x - w, y, z - d).setColor(tint).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(pose.last(), 0, -1, 0);
        out.addVertex(pose.last().pose(), x + w, y, z - d).setColor(tint).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(pose.last(), 0, -1, 0);
        out.addVertex(pose.last().pose(), x + w, y, z + d).setColor(tint).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(pose.last(), 0, -1, 0);
        out.addVertex(pose.last().pose(), x - w, y, z + d).setColor(tint).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(pose.last(), 0, -1, 0);
    }
    private GunshipCabinLighting() {}
}
