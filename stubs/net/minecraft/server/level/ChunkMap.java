// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ChunkMap (plain, working).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** Tracks, per player, the square of chunks the player sees (its center and view distance). */
public class ChunkMap {
    int serverViewDistance;
    private final Map<UUID, View> views = new HashMap<>();

    private record View(ChunkPos center, int distance) {
    }

    ChunkMap(int serverViewDistance) {
        this.serverViewDistance = serverViewDistance;
    }

    /** Re-centers the player's view when the player moved to another chunk. */
    public void move(ServerPlayer player) {
        View view = views.get(player.getUUID());
        if (view == null || !view.center().equals(player.chunkPosition())) {
            updateChunkTracking(player);
        }
    }

    /** Reached through the mod's RemoteChunkMapAccess accessor too. */
    private void updateChunkTracking(ServerPlayer player) {
        views.put(player.getUUID(), new View(player.chunkPosition(), getPlayerViewDistance(player)));
    }

    /** Reached through the mod's RemoteChunkMapAccess accessor too. */
    private int getPlayerViewDistance(ServerPlayer player) {
        return Math.max(2, serverViewDistance);
    }

    void removePlayer(ServerPlayer player) {
        views.remove(player.getUUID());
    }

    boolean viewed(int x, int z) {
        for (View view : views.values()) {
            if (Math.max(Math.abs(x - view.center().x), Math.abs(z - view.center().z)) <= view.distance()) {
                return true;
            }
        }
        return false;
    }
}
