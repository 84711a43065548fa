// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.inventory.MenuAccess (plain, working).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen that shows a menu. */
public interface MenuAccess<T extends AbstractContainerMenu> {
}
