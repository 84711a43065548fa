// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (plain, working).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite's place in its atlas: the u/v range its 0..1 coordinates map into. */
public class TextureAtlasSprite {
    private final int width;
    private final int height;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, int width, int height,
            float u0, float u1, float v0, float v1) {
        this.width = width;
        this.height = height;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float getU(float u) {
        return u0 + (u1 - u0) * u;
    }

    public float getV(float v) {
        return v0 + (v1 - v0) * v;
    }

    /** How far UVs are pulled in to avoid bleeding into neighbours: 4 / the sprite's atlas-space size. */
    public float uvShrinkRatio() {
        float spanU = (float) width / (u1 - u0);
        float spanV = (float) height / (v1 - v0);
        return 4.0F / Math.max(spanV, spanU);
    }
}
