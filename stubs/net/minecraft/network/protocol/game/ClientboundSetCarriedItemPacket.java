// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket (plain, working).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client which hotbar slot is selected. */
public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetCarriedItemPacket(int slot) {
    }
}
