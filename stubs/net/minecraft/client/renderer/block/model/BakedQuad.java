// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.model.BakedQuad (plain, working).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** A baked face: 4 vertices of 8 ints (x, y, z as float bits, colour, u, v as float bits, light, normal). */
public class BakedQuad {
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
    }
}
