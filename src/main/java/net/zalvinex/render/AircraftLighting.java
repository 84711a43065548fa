/*
 * Converts the position to its containing block and returns the renderer's packed light there, or
 * full sky light with zero block light when that chunk is not loaded on the client.
 */
package net.zalvinex.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Samples the world light at an aircraft position. */
public final class AircraftLighting {
    public static int at(ClientLevel level, Vec3 position) {
        BlockPos at = BlockPos.containing(position);
        return level.hasChunkAt(at)
                ? LevelRenderer.getLightColor(level, at)
                : LightTexture.pack(0, 15);
    }

    private AircraftLighting() {
    }
}
