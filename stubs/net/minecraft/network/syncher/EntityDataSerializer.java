// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializer (plain, working).
package net.minecraft.network.syncher;

/** The value type of a synched entity field (values stay in memory: one JVM holds both sides). */
public interface EntityDataSerializer<T> {
}
