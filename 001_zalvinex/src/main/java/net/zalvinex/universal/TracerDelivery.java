/*
 * Turns server-side shots into tracer packets for the players who should see them. A shot is
 * dropped if its endpoints are not finite or its length is outside a range. Otherwise one
 * TracerPayload is built and sent to each player in the level whose viewpoint lies close enough to
 * the shot's segment. The viewpoint is the player's position, or the remote view origin while a
 * remote view is active. A per-player count in SENT limits how many tracers each player gets in
 * one server tick. That map is cleared whenever the server or tick count changes, at the end of
 * every server tick and when the server stops.
 */
package net.zalvinex.universal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Sends weapon tracers to nearby or remote-viewing players, capped per player each tick. */
@EventBusSubscriber(modid = "zalvinex")
public final class TracerDelivery {
    /**
     * Profile ids sent to clients. shot clamps any profile into the range SMALL to GUNSHIP25
     * before sending.
     */
    public static final int SMALL = 0;
    public static final int CANNON = 1;
    public static final int HEAVY = 2;
    public static final int PROJECTILE = 3;
    public static final int APACHE = 4;
    public static final int GUNSHIP25 = 5;

    private static final int MAX_SHOTS_PER_OBSERVER_TICK = 24;
    /**
     * Tracers sent to each player during the tick stored in tick, and for the server stored in
     * server. It only holds counts for the current tick.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();
    private static MinecraftServer server;
    /**
     * A sentinel, so the first shot after startup or a stop triggers a reset of SENT.
     */
    private static int tick = Integer.MIN_VALUE;

    private TracerDelivery() {}

    /**
     * Picks a profile from the source's unit kind. Any source that is not a TacticalUnitEntity,
     * including null, falls back to SMALL.
     */
    public static void shot(ServerLevel level, Entity source, Vec3 from, Vec3 hit) {
        int profile = source instanceof TacticalUnitEntity unit ? switch (unit.kind()) {
            case CHOPPER -> APACHE;
            case GUNSHIP -> GUNSHIP25;
            case WHEELSON, PRECISION -> CANNON;
            default -> SMALL;
        } : SMALL;
        shot(level, source, from, hit, profile);
    }

    public static void shot(ServerLevel level, Entity source, Vec3 from, Vec3 hit, int profile) {
        if (level == null || !finite(from) || !finite(hit)) return;
        Vec3 delta = hit.subtract(from);
        double length2 = delta.lengthSqr();
        // Keeps shots between 0.05 blocks (0.0025 squared) and 1024 blocks long. Much shorter
        // shots would barely be visible, and the upper limit bounds how far the float offsets in
        // the payload have to reach.
        if (length2 < 0.0025 || length2 > 1024.0 * 1024.0) return;
        // Resets the per-player counts whenever this shot arrives in a new tick or on a different
        // server. This way the cap holds even if shots are fired before the end-of-tick cleanup
        // runs.
        if (server != level.getServer() || tick != level.getServer().getTickCount()) {
            server = level.getServer();
            tick = server.getTickCount();
            SENT.clear();
        }
        TracerPayload payload = new TracerPayload(level.dimension().location(), source == null ? -1 : source.getId(),
                from.x, from.y, from.z, (float) delta.x, (float) delta.y, (float) delta.z, Math.max(0, Math.min(GUNSHIP25, profile)));
        for (ServerPlayer observer : level.players()) {
            boolean remote = RemoteViewSubscriptions.active(observer);
            Vec3 view = remote ? RemoteViewSubscriptions.origin(observer) : observer.position();
            double range = remote ? 512.0 : 192.0;
            // Tests the distance to the whole segment, not just its ends. A player beside the
            // middle of a long shot still receives it: 192 blocks normally, 512 while remote
            // viewing.
            if (distanceToSegmentSqr(view, from, hit) > range * range) continue;
            int sent = SENT.getOrDefault(observer.getUUID(), 0);
            // When a player reaches 24 tracers in a tick, further shots in that tick are skipped
            // for that player only. Other players still receive them.
            if (sent >= MAX_SHOTS_PER_OBSERVER_TICK) continue;
            StreakNetwork.send(observer, payload);
            SENT.put(observer.getUUID(), sent + 1);
        }
    }

    public static void projectile(ServerLevel level, Entity source, Vec3 previous, Vec3 current) {
        // Sends a projectile trail only every other tick, offset by entity id. For example, game
        // time 100 with id 7 gives 107, which is odd, so it is skipped, while id 8 on the same
        // tick is sent.
        if (level == null || source == null || ((level.getGameTime() + source.getId()) & 1L) != 0L) return;
        shot(level, source, previous, current, PROJECTILE);
    }

    public static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 line = to.subtract(from);
        double length = line.lengthSqr();
        if (length < 1.0e-6) return point.distanceToSqr(from);
        // Projects the point onto the line and clamps the result to the segment. For point (5,3,0)
        // on (0,0,0)→(10,0,0), the dot product is 50 over a length of 100, so progress is 0.5. The
        // closest point is (5,0,0), giving a squared distance of 9.
        double progress = Math.max(0.0, Math.min(1.0, point.subtract(from).dot(line) / length));
        return point.distanceToSqr(from.add(line.scale(progress)));
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /**
     * Clears the counts after each server tick, so a new tick starts from zero even if no shot has
     * reset them yet.
     */
    @SubscribeEvent public static void cleanup(ServerTickEvent.Post event) {
        if (tick != event.getServer().getTickCount()) {
            SENT.clear();
            tick = event.getServer().getTickCount();
            server = event.getServer();
        }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        SENT.clear();
        server = null;
        tick = Integer.MIN_VALUE;
    }
}
