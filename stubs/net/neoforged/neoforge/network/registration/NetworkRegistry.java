// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry (plain, working).
package net.neoforged.neoforge.network.registration;

import host.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class NetworkRegistry {
    /** Whether the other end of the connection takes payloads on this channel (a playToClient registration). */
    public static boolean hasChannel(ServerGamePacketListenerImpl listener, ResourceLocation id) {
        return listener.isAcceptingMessages() && Network.hasClientChannel(id);
    }
}
