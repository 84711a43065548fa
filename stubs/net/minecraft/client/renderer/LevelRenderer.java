// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.LevelRenderer (plain, working).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    private LevelRenderer() {
    }

    /**
     * The packed light at a position. The flat stand-in world has no light engine: the sky lights every
     * non-solid block that has no solid block anywhere above it (scanned up to the build height), and no
     * block emits light.
     */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        int sky = 15;
        if (!level.getBlockState(pos).isAir()) {
            sky = 0;
        } else {
            for (int y = pos.getY() + 1; y < 320; y++) {
                if (!level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                    sky = 0;
                    break;
                }
            }
        }
        return LightTexture.pack(0, sky);
    }
}
