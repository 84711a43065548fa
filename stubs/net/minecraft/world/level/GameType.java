// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.GameType (plain, working).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    SPECTATOR
}
