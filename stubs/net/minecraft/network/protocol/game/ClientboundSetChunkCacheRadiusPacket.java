// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket (plain, working).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client how many chunks around it the server keeps sending. */
public class ClientboundSetChunkCacheRadiusPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetChunkCacheRadiusPacket(int radius) {
    }
}
