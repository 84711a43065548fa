// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor (plain, working).
package net.minecraft.world.level;

/** What block shape updates may read and change. */
public interface LevelAccessor extends BlockGetter {
}
