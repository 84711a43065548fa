// Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.ParticleOptions (plain, working).
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
}
