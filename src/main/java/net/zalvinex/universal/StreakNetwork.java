package net.zalvinex.universal;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Central guard for payload sends: a payload is only sent when the player's connection is
 * accepting messages and the client has the payload's channel.
 */
public final class StreakNetwork {
    private StreakNetwork() {
    }

    /**
     * Drops the packet silently when there is no connection, it is not accepting messages, or the
     * client lacks the channel. A client that never registered the channel is therefore never sent
     * it.
     */
    public static void send(ServerPlayer player, CustomPacketPayload packet) {
        if (player.connection != null && player.connection.isAcceptingMessages()
                && NetworkRegistry.hasChannel(player.connection, packet.type().id()))
            PacketDistributor.sendToPlayer(player, packet);
    }
}
