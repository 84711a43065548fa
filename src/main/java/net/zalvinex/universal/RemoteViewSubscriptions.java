/*
 * Keeps a player's server-side chunk loading and tracking centered on a remote camera entity
 * instead of the player's body. begin stores one Lease per player UUID and places a region ticket
 * around the camera. The post-tick handler re-checks every lease each tick: it moves the ticket
 * when the camera's chunk or the radius changes, and it ends leases that no longer hold. end,
 * logout, dimension change and server stopping drop the ticket and send the body's view back. The
 * origin, chunk and view-distance queries fall back to the player's own values whenever no valid
 * lease exists.
 */
package net.zalvinex.universal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zalvinex.audio.SupportAudio;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.mixin.RemoteChunkMapAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "zalvinex")
public final class RemoteViewSubscriptions {
    /**
     * Tickets are keyed by player UUID, so one player's region ticket can be removed without
     * touching another's.
     */
    private static final TicketType<UUID> TICKET = TicketType.create("zalvinex_remote_view", UUID::compareTo);
    /**
     * Holds at most one lease per player UUID, and a lease only counts while its stored player
     * object passes valid.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    private RemoteViewSubscriptions() {
    }

    /**
     * Calling again with the same player and camera only does a non-forced refresh. A different
     * camera first ends the old lease, which drops its ticket and restores the body view, and then
     * a new lease is forced so it sends its radius and places its ticket.
     */
    public static void begin(ServerPlayer player, TacticalUnitEntity camera) {
        if (!player.isAlive() || player.isRemoved() || !connected(player) || camera == null
                || !camera.isAlive() || camera.level() != player.level()) {
            return;
        }

        Lease existing = LEASES.get(player.getUUID());
        if (existing != null && existing.player == player && existing.camera == camera && valid(existing, player)) {
            refresh(existing, false);
            return;
        }
        if (existing != null) {
            end(existing.player);
        }

        Lease lease = new Lease(player, camera, player.serverLevel());
        LEASES.put(player.getUUID(), lease);
        refresh(lease, true);
    }

    /**
     * A lease held by a different ServerPlayer object with the same UUID is ignored, so a stale
     * reference cannot end the current player's lease.
     */
    public static void end(ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        if (lease == null || lease.player != player) {
            return;
        }

        // The two-argument remove drops the entry only if it still maps to this lease.
        LEASES.remove(player.getUUID(), lease);
        release(lease);
        restoreBodyView(player);
    }

    /**
     * Sends the server's own view distance, then re-runs chunk tracking and the chunk-map move
     * from the body's position. It is skipped unless the player is connected, not removed, and is
     * the instance the player list holds.
     */
    public static void restoreBodyView(ServerPlayer player) {
        if (!connected(player) || player.isRemoved()
                || player.serverLevel().getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        ChunkMap map = player.serverLevel().getChunkSource().chunkMap;
        player.connection.send(new ClientboundSetChunkCacheRadiusPacket(
                ((RemoteChunkMapAccess) map).killstreak$serverViewDistance()));
        ((RemoteChunkMapAccess) map).killstreak$updateChunkTracking(player);
        map.move(player);
    }

    private static boolean connected(ServerPlayer player) {
        return player.connection != null && player.connection.isAcceptingMessages();
    }

    public static boolean active(ServerPlayer player) {
        return valid(LEASES.get(player.getUUID()), player);
    }

    public static Vec3 origin(ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        return valid(lease, player) ? lease.camera.getEyePosition() : player.position();
    }

    /**
     * Example for a precision camera: an eye at x 0 and a center at x 64 give a midpoint at x 32,
     * which is chunk x 2.
     */
    public static ChunkPos chunkOrigin(ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        Vec3 center = origin(player);
        if (valid(lease, player) && lease.camera.kind() == TacticalUnitEntity.Kind.PRECISION) {
            // Precision: use the midpoint between the camera eye and the camera's center.
            center = center.lerp(lease.camera.center, 0.5D);
        }
        return new ChunkPos(BlockPos.containing(center));
    }

    public static ChunkPos chunkPriority(ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        if (valid(lease, player) && lease.camera.kind() == TacticalUnitEntity.Kind.PRECISION) {
            // Alternate the chunk-order priority between the eye (even ticks) and the center (odd ticks).
            Vec3 point = (lease.level.getGameTime() & 1L) == 0L ? lease.camera.getEyePosition()
                    : lease.camera.center;
            return new ChunkPos(BlockPos.containing(point));
        }
        return chunkOrigin(player);
    }

    /**
     * Without a valid lease this returns normal. Precision cameras use the radius fixed when the
     * lease was made. Gunship and cruise get 16 and other kinds get 8, both capped by the server
     * distance.
     */
    public static int viewDistance(ServerPlayer player, int normal) {
        Lease lease = LEASES.get(player.getUUID());
        if (!valid(lease, player)) {
            return normal;
        }
        if (lease.camera.kind() == TacticalUnitEntity.Kind.PRECISION) {
            // Radius computed from the camera's span when the lease was created.
            return lease.precisionRadius;
        }
        int limit = switch (lease.camera.kind()) {
            case GUNSHIP, CRUISE, PRECISION -> 16;
            default -> 8;
        };
        // Never exceed the server's own view distance.
        return Math.min(limit, ((RemoteChunkMapAccess) player.serverLevel().getChunkSource().chunkMap)
                .killstreak$serverViewDistance());
    }

    /**
     * A lease holds only while the same player and camera objects are alive, not removed and in
     * the lease's level, and the player is connected and still listed by the server. Any failed
     * check makes the tick handler end the lease.
     */
    private static boolean valid(Lease lease, ServerPlayer player) {
        return lease != null && lease.player == player && lease.level == player.level() &&
                player.isAlive() && !player.isRemoved() && connected(player)
                && player.serverLevel().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && lease.camera.isAlive() && !lease.camera.isRemoved()
                && lease.camera.level() == lease.level;
    }

    private static void refresh(Lease lease, boolean force) {
        ServerPlayer player = lease.player;
        ServerChunkCache cache = lease.level.getChunkSource();
        ChunkMap map = cache.chunkMap;
        RemoteChunkMapAccess access = (RemoteChunkMapAccess) map;
        ChunkPos center = chunkOrigin(player);
        int viewDistance = access.killstreak$getPlayerViewDistance(player);
        // The ticket reaches two chunks beyond the view distance.
        int ticketRadius = viewDistance + 2;
        // The radius packet is sent only when forced or when the radius changed, while the ticket
        // is re-placed whenever the chunk or the radius changed.
        if (force || !center.equals(lease.center) || lease.radius != ticketRadius) {
            if (force || lease.radius != ticketRadius) {
                player.connection.send(new ClientboundSetChunkCacheRadiusPacket(viewDistance));
            }
            // The new ticket is added before the old one is removed, so chunks covered by both
            // never drop to zero tickets in between.
            cache.addRegionTicket(TICKET, center, ticketRadius, player.getUUID(), true);
            if (lease.center != null) {
                cache.removeRegionTicket(TICKET, lease.center, lease.radius, player.getUUID(), true);
            }
            lease.center = center;
            lease.radius = ticketRadius;
            access.killstreak$updateChunkTracking(player);
        }

        // Move the player in the chunk map every other tick so tracking follows the camera.
        if (force || lease.level.getGameTime() % 2L == 0L) {
            map.move(player);
        }
    }

    /**
     * Removes the ticket with the same center and radius it was added with. A lease that was never
     * refreshed has a null center and no ticket.
     */
    private static void release(Lease lease) {
        if (lease.center != null) {
            lease.level.getChunkSource().removeRegionTicket(TICKET, lease.center, lease.radius, lease.player.getUUID(),
                    true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because end removes entries from LEASES during the loop.
        for (Lease lease : List.copyOf(LEASES.values())) {
            if (valid(lease, lease.player)) {
                refresh(lease, false);
            } else {
                end(lease.player);
            }
        }
        // Audio snapshots are sent on every tenth server tick.
        if (event.getServer().getTickCount() % 10 == 0) {
            SupportAudio.sendSnapshots(event.getServer());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player);
        }
    }

    /**
     * Ends each lease while the levels still exist, so tickets are removed and views are restored.
     * The stop handler clears the map and the audio state again after the server has stopped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stopping(ServerStoppingEvent event) {
        for (Lease lease : List.copyOf(LEASES.values())) {
            end(lease.player);
        }
        LEASES.clear();
        SupportAudio.clear();
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        LEASES.clear();
        SupportAudio.clear();
    }

    /**
     * center and radius record the ticket currently placed, so it can be removed exactly.
     * precisionRadius is fixed at construction.
     */
    private static final class Lease {
        final ServerPlayer player;
        final TacticalUnitEntity camera;
        final ServerLevel level;
        final int precisionRadius;
        ChunkPos center;
        int radius;

        Lease(ServerPlayer player, TacticalUnitEntity camera, ServerLevel level) {
            this.player = player;
            this.camera = camera;
            this.level = level;
            // Example: a span of x 500 gives ceil(15.6) = 16, plus 4 is 20. A span of 100 gives 8,
            // which is raised to 16. A span of 900 gives 33, which is lowered to 32.
            Vec3 span = camera.center.subtract(camera.position());
            // Horizontal span from the camera to its center, in 32-block steps plus four, clamped to 16..32.
            this.precisionRadius = (int) Math.clamp(
                    Math.ceil(Math.max(Math.abs(span.x), Math.abs(span.z)) / 32.0D) + 4.0D, 16.0D, 32.0D);
        }
    }
}
