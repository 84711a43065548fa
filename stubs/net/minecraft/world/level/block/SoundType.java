// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.SoundType (plain, working).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType METAL = new SoundType(1.0F, 1.5F);

    public SoundType(float volume, float pitch) {
    }
}
