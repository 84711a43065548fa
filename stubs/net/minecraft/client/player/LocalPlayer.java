// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer (plain, working).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player the client controls. In this single-JVM host it mirrors the integrated server's player
 * ({@link #source}): it shares its id and UUID, takes its position, health, inventory, experience and item use
 * each tick, and hands its own rotation (which the client owns, as in the game) back to it.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final Minecraft minecraft;
    public final Input input = new Input();
    /** The server-side player this client player shows (host link). */
    public final Player source;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player source) {
        super(level, source.getGameProfile());
        this.minecraft = minecraft;
        this.source = source;
        setId(source.getId());
        setUUID(source.getUUID());
        setYRot(source.getYRot());
        setXRot(source.getXRot());
        yHeadRot = source.yHeadRot;
        yBodyRot = source.yBodyRot;
        pullFromServer();
        setOldPosAndRot();
    }

    @Override
    public boolean isSpectator() {
        return source.isSpectator();
    }

    @Override
    public boolean isCreative() {
        return source.isCreative();
    }

    /** Closing the open menu on the client closes it on the server player too. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        source.closeContainer();
    }

    /** Client tick: reads the movement input, posts MovementInputUpdateEvent, then syncs with the server player. */
    @Override
    public void tick() {
        super.tick();
        input.tick(minecraft.options);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        pullFromServer();
        source.setYRot(getYRot());
        source.setXRot(getXRot());
        source.yHeadRot = yHeadRot;
    }

    /** Copies the server-owned state of the mirrored player (host). */
    public void pullFromServer() {
        setPos(source.getX(), source.getY(), source.getZ());
        setDeltaMovement(source.getDeltaMovement());
        setHealth(source.getHealth());
        experienceLevel = source.experienceLevel;
        Inventory from = source.getInventory();
        Inventory to = getInventory();
        for (int i = 0; i < from.items.size(); i++) {
            to.items.set(i, from.items.get(i));
        }
        for (int i = 0; i < from.armor.size(); i++) {
            to.armor.set(i, from.armor.get(i));
        }
        to.offhand.set(0, from.offhand.get(0));
        to.selected = from.selected;
        if (source.isUsingItem()) {
            if (!isUsingItem() || getUsedItemHand() != source.getUsedItemHand()) {
                startUsingItem(source.getUsedItemHand());
            }
        } else if (isUsingItem()) {
            stopUsingItem();
        }
    }
}
