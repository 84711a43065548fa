// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Enemy (plain, working).
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
