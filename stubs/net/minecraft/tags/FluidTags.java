// Stand-in for Minecraft 1.21.1's net.minecraft.tags.FluidTags (plain, working).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /**
     * Members written in code here; Minecraft's come from data packs.
     */
    public static final TagKey<Fluid> WATER = TagKey.vanilla(Registries.FLUID, "water", "water", "flowing_water");
    public static final TagKey<Fluid> LAVA = TagKey.vanilla(Registries.FLUID, "lava", "lava", "flowing_lava");

    private FluidTags() {
    }
}
