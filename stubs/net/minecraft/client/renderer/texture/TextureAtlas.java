// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureAtlas (plain, working).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A sprite atlas; sprites are placed as they are first asked for (each gets the whole atlas here). */
public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace(
            "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, sprite -> new TextureAtlasSprite(location, sprite, 16, 16,
                0.0F, 1.0F, 0.0F, 1.0F));
    }

    public ResourceLocation location() {
        return location;
    }
}
