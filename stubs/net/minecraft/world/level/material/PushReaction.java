// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.PushReaction (plain, working).
package net.minecraft.world.level.material;

/**
 * Only BLOCK exists here; Minecraft also has NORMAL, DESTROY, IGNORE and PUSH_ONLY.
 */
public enum PushReaction {
    BLOCK
}
