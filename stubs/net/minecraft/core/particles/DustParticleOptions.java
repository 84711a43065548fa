// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.DustParticleOptions (plain, working).
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a given size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return "minecraft:dust " + color.x + " " + color.y + " " + color.z + " " + scale;
    }
}
