// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener (plain, working).
package net.minecraft.network.protocol.game;

/** The client's side of the game connection: the receiver type of clientbound packets. */
public interface ClientGamePacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);
}
