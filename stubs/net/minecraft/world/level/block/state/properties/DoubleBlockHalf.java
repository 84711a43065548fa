// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.DoubleBlockHalf (plain, working).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
