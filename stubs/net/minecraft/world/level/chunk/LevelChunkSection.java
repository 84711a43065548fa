// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunkSection (plain, working).
package net.minecraft.world.level.chunk;

import java.util.NavigableMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a chunk, read from the level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final ChunkPos pos;
    private final int bottomY;

    public LevelChunkSection(Level level, ChunkPos pos, int bottomY) {
        this.level = level;
        this.pos = pos;
        this.bottomY = bottomY;
    }

    /** True when every block of the cube is air (the ground counts unless placed air replaced all of it). */
    public boolean hasOnlyAir() {
        int groundTop = Math.min(bottomY + 16, Level.GROUND_HEIGHT);
        for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++) {
                NavigableMap<Integer, BlockState> placed = level.placedColumn(x, z);
                if (placed == null) {
                    if (bottomY < groundTop) {
                        return false;
                    }
                    continue;
                }
                for (int y = bottomY; y < groundTop; y++) {
                    BlockState state = placed.get(y);
                    if (state == null || !state.isAir()) {
                        return false;
                    }
                }
                for (BlockState state : placed.subMap(bottomY, true, bottomY + 15, true).values()) {
                    if (!state.isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
