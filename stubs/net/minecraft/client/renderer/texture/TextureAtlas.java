// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlas (plain, working).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite atlas (only the block atlas location is needed here). */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace(
            "textures/atlas/blocks.png");
}
