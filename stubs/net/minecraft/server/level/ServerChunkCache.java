// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerChunkCache (plain, working).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Keeps region tickets; a chunk counts as loaded while a ticket or a player's view reaches it
 * (the flat world itself is made by the level on demand).
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, long createdAt) {
        boolean same(TicketType<?> otherType, ChunkPos otherPos, int otherRadius, Object otherValue) {
            return type == otherType && pos.equals(otherPos) && radius == otherRadius
                    && Objects.equals(value, otherValue);
        }

        boolean reaches(int x, int z) {
            return Math.max(Math.abs(x - pos.x), Math.abs(z - pos.z)) <= radius;
        }
    }

    ServerChunkCache(ServerLevel level, int viewDistance) {
        this.level = level;
        this.chunkMap = new ChunkMap(viewDistance);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        tickets.removeIf(ticket -> ticket.same(type, pos, radius, value));
        tickets.add(new Ticket<>(type, pos, radius, value, level.getGameTime()));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        tickets.removeIf(ticket -> ticket.same(type, pos, radius, value));
    }

    /** The chunk if a ticket or a player's view keeps it loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        boolean loaded = chunkMap.viewed(x, z);
        for (Ticket<?> ticket : tickets) {
            loaded |= ticket.reaches(x, z);
        }
        return loaded ? level.getChunk(x, z) : null;
    }

    /** Drops tickets whose type has a lifespan that has run out. */
    void tick() {
        long now = level.getGameTime();
        tickets.removeIf(ticket -> ticket.type().timeout() > 0L && now - ticket.createdAt() >= ticket.type().timeout());
    }
}
