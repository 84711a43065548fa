// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerClosePacket (plain, working).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client that the server closed the player's menu: the client closes its screen. */
public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleContainerClose(this);
    }

    public int getContainerId() {
        return containerId;
    }
}
