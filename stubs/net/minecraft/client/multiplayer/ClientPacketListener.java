// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener (plain, working).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The client's connection to the (integrated) server; it exists while the client is in a world. */
public class ClientPacketListener implements ClientGamePacketListener {
    /** The server opened a menu: the client builds its copy under the same window id and opens its screen. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        open(packet.getType(), packet);
    }

    /** The server closed the player's menu: the client closes the screen of that menu, if it is still open. */
    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player.containerMenu.containerId == packet.getContainerId()) {
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.setScreen(null);
        }
    }

    /** The server played a sound: the client's sound manager plays it at the packet's position. */
    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                packet.getSound().value().getLocation(), packet.getSource(), packet.getVolume(), packet.getPitch(),
                RandomSource.create(packet.getSeed()), false, 0, SoundInstance.Attenuation.LINEAR,
                packet.getX(), packet.getY(), packet.getZ(), false));
    }

    private static <T extends AbstractContainerMenu> void open(MenuType<T> type, ClientboundOpenScreenPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        T menu = type.create(packet.getContainerId(), minecraft.player.getInventory());
        minecraft.player.containerMenu = menu;
        MenuScreens.create(type, minecraft, menu, packet.getTitle());
    }
}
