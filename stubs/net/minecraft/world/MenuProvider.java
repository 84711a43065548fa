// Stand-in for Minecraft 1.21.1's net.minecraft.world.MenuProvider (plain, working).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a named menu (ServerPlayer.openMenu takes it). */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
