// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.Fluids (plain, working).
package net.minecraft.world.level.material;

import java.util.Set;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());

    private Fluids() {
    }
}
