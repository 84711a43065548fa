// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionHand (plain, working).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
