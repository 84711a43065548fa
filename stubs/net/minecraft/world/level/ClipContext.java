// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ClipContext (plain, working).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray for {@link Level#clip}: from, to, which block shapes stop it and whether fluids do. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether the block at a cell stops this ray (the stand-in's blocks are full cubes or empty). */
    public boolean stopsAt(BlockState state) {
        return block.stops(state) || fluid.stops(state.getFluidState());
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL;

        boolean stops(BlockState state) {
            return this == OUTLINE ? !state.isAir() : state.blocksMotion();
        }
    }

    public enum Fluid {
        NONE,
        ANY;

        boolean stops(FluidState state) {
            return this != NONE && !state.isEmpty();
        }
    }
}
