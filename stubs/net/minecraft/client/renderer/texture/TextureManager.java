// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager (plain, working).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The textures by location: registered dynamic ones, and file textures made on first use. */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** Registers under a fresh {@code minecraft:dynamic/<name>_<n>} location and returns it. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int next = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(
                String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, next));
        register(location, texture);
        return location;
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // This makes the file texture without reading any image, unlike the game, which loads it
        // from resources when first registered.
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
