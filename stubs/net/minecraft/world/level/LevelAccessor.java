// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor (plain, working).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What block shape updates may read and change. */
public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
