// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor (plain, working).
package net.neoforged.neoforge.network;

import host.Network;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toClient(player, payload);
        for (CustomPacketPayload more : payloads) Network.toClient(player, more);
    }

    /** Client side: sends to the server as the local player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toServer(payload);
        for (CustomPacketPayload more : payloads) Network.toServer(more);
    }
}
