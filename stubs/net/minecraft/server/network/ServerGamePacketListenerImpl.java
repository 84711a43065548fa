// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl (plain, working).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A player's connection: keeps the packets sent to the player (no client reads them here). */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    /** Every vanilla packet sent to this player, oldest first (host-side record for tests). */
    public final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        if (connected) {
            sent.add(packet);
            host.Network.toClient(player, packet);
        }
    }

    public boolean isAcceptingMessages() {
        return connected;
    }

    /** Moves the player to the spot and turns it as given. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** Closes the connection (logout). */
    public void onDisconnect() {
        connected = false;
    }
}
