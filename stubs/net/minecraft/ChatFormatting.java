// Stand-in for Minecraft 1.21.1's net.minecraft.ChatFormatting (plain, working).
package net.minecraft;

/** Text colours. */
public enum ChatFormatting {
    RED,
    AQUA,
    WHITE
}
