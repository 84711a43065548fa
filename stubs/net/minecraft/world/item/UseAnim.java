// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.UseAnim (plain, working).
package net.minecraft.world.item;

public enum UseAnim {
    NONE
}
