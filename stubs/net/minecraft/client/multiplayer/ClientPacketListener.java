// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener (plain, working).
package net.minecraft.client.multiplayer;

/** The client's connection to the (integrated) server; it exists while the client is in a world. */
public class ClientPacketListener {
}
