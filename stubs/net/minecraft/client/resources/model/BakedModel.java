// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.BakedModel (plain, working).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model ready to draw: its faces, culled per side (side null = faces that are never culled). */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);
}
