// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluid (plain, working).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<ResourceLocation> tags;
    private final FluidState defaultState;

    /** A fluid that belongs to the given fluid tags. */
    public Fluid(Set<ResourceLocation> tags) {
        this.tags = Set.copyOf(tags);
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag.location());
    }
}
