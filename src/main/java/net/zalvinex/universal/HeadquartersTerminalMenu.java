/*
 * A server-side container menu with no slots, bound to the Headquarters terminal block; it stays
 * valid only while that block is in reach and limits research actions to one per five ticks.
 */
package net.zalvinex.universal;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Small serverside block menu. The screen stores no research state. */
public final class HeadquartersTerminalMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private long nextAction;

    /**
     * Used by the MenuType factory on the client. With ContainerLevelAccess.NULL there is no block
     * position, so stillValid falls back to true.
     */
    public HeadquartersTerminalMenu(int id, Inventory inventory) {
        this(id, ContainerLevelAccess.NULL);
    }

    public HeadquartersTerminalMenu(int id, ContainerLevelAccess access) {
        super(KillstreakContent.HEADQUARTERS_TERMINAL_MENU.get(), id);
        this.access = access;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, KillstreakContent.HEADQUARTERS_TERMINAL.get());
    }

    /**
     * now is a game tick. nextAction starts at 0, so the first call with a non-negative tick is
     * accepted; after acceptance at tick 100, calls are rejected until tick 105.
     */
    boolean acceptAction(long now) {
        if (now < nextAction) {
            return false;
        }
        // Accept at most one action every five ticks.
        nextAction = now + 5L;
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
