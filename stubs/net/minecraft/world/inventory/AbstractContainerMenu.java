// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu (plain, working).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** An open container window; the stand-in's menus hold no slots. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slot);

    /** Whether the menu's block is still there and the player within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // Fixed 8-block reach; vanilla uses the player's block interaction range plus 4.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /** Sends slot changes to the client; the stand-in's menus have no slots, so nothing is sent. */
    public void broadcastChanges() {
    }

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }
}
