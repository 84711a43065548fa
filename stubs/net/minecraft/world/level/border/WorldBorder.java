// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.border.WorldBorder (plain, working).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around the origin with vanilla's default size. */
public class WorldBorder {
    /**
     * Fixed here; vanilla's border can move and resize.
     */
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1.0 > -half && pos.getX() < half && pos.getZ() + 1.0 > -half && pos.getZ() < half;
    }
}
