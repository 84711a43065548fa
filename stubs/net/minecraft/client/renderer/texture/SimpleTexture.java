// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SimpleTexture (plain, working).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A texture read from a resource file when bound (the plain renderer keeps only its location). */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }
}
