/*
 * A record describing a player's skin textures, arm model and a secure flag. current builds one
 * from a client player's present textures, with a null URL and secure set to false.
 */
package net.zalvinex.render;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(
        ResourceLocation texture,
        String textureUrl,
        ResourceLocation capeTexture,
        ResourceLocation elytraTexture,
        PlayerSkin.Model model,
        boolean secure
) {
    public enum Model {
        WIDE,
        SLIM;
    }

    public static PlayerSkin current(AbstractClientPlayer player) {
        // The model is SLIM only when m_108564_() equals "slim"; any other value gives WIDE.
        return new PlayerSkin(
                player.m_108560_(),
                null,
                player.m_108561_(),
                player.m_108563_(),
                player.m_108564_().equals("slim") ? Model.SLIM : Model.WIDE,
                false);
    }
}
