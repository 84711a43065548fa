// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.SimpleTexture (plain, working).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A texture read from a resource file when bound (the plain renderer reads nothing). */
public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(ResourceLocation location) {
    }
}
