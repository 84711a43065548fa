// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.PlayerSkin (plain, working).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

/** The textures and arm model of a player skin. */
public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture,
                         ResourceLocation elytraTexture, Model model, boolean secure) {
    public enum Model {
        SLIM,
        WIDE
    }
}
