/*
 * Sends shot tracers from the server to players near the line of fire, choosing a visual profile
 * from the shooter's unit kind or an explicit profile. Each player is checked against the segment
 * using either their own position or their remote-view origin, and a static per-player counter
 * caps sends at 24 per server tick. The counter belongs to one server tick: a shot call resets it
 * when the tick count or server has changed, the post-tick handler resets it at the end of each
 * tick, and server stop clears everything.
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

@EventBusSubscriber(modid = "zalvinex")
public final class TracerDelivery {
	/**
	 * The clamp in shot uses SMALL and GUNSHIP25 as its bounds, so these must stay the lowest and
	 * highest profile values.
	 */
	public static final int SMALL = 0, CANNON = 1, HEAVY = 2, PROJECTILE = 3,
		APACHE = 4, GUNSHIP25 = 5;
	private static final int MAX_SHOTS_PER_OBSERVER_TICK = 24;
	private static final Map<UUID, Integer> SENT = new HashMap<>();
	private static MinecraftServer server; private static int tick = Integer.MIN_VALUE;
	private TracerDelivery(){}

	public static void shot(ServerLevel level, Entity shooter, Vec3 start, Vec3 end) {
		int profile = SMALL;
		if (shooter instanceof TacticalUnitEntity unit) profile = switch (unit.kind()) {
			// A VTOL gets the gunship profile only when it has the vtol_jet.hercules research;
			// otherwise it falls back to the small profile.
			case CHOPPER -> APACHE; case GUNSHIP -> GUNSHIP25; case VTOL -> ResearchEffects.has(unit,"vtol_jet.hercules") ? GUNSHIP25 : SMALL;
			case WHEELSON, PRECISION -> CANNON; default -> SMALL;
		};
		shot(level, shooter, start, end, profile);
	}

	public static void shot(ServerLevel level, Entity shooter, Vec3 start, Vec3 end, int profile) {
		if (level == null || !finite(start) || !finite(end)) return;
		// A squared length of 0.0025 equals a 0.05-block segment, so shorter shots and shots over
		// 1024 blocks send nothing.
		Vec3 d = end.subtract(start); double l=d.lengthSqr(); if (l<0.0025||l>1024.0*1024.0) return;
		// The tick starts at Integer.MIN_VALUE, so the first shot after startup or stop always
		// resets the counters.
		if (server != level.getServer() || tick != level.getServer().getTickCount()) { server=level.getServer(); tick=server.getTickCount(); SENT.clear(); }
		// An out-of-range profile is clamped, for example 9 becomes min(5, 9) = 5 and -2 becomes
		// 0.
		TracerPayload out = new TracerPayload(level.dimension().location(), shooter==null?-1:shooter.getId(),
			start.x,start.y,start.z,(float)d.x,(float)d.y,(float)d.z,Math.max(SMALL,Math.min(GUNSHIP25,profile)));
		for (ServerPlayer p : level.players()) {
			boolean observer=RemoteViewSubscriptions.active(p); Vec3 o=observer?RemoteViewSubscriptions.origin(p):p.position();
			// Players in remote view get a 512-block reach from their view origin instead of 192
			// blocks from their body.
			double max=observer?512.0:192.0; if (distanceToSegmentSqr(o,start,end)>max*max) continue;
			// A player whose cap is reached this tick is skipped, but the loop goes on to other
			// players.
			int sent=SENT.getOrDefault(p.getUUID(),0); if (sent>=MAX_SHOTS_PER_OBSERVER_TICK) continue;
			StreakNetwork.send(p,out); SENT.put(p.getUUID(),sent+1);
		}
	}

	/** Sends a projectile tracer on every other tick, staggered by entity id. */
	public static void projectile(ServerLevel level, Entity projectile, Vec3 previous, Vec3 current) {
		// At game time 10, id 8 gives 18, which is even, so the tracer is sent; id 7 gives 17 and
		// is skipped.
		if (level == null || projectile == null || ((level.getGameTime() + projectile.getId()) & 1L) != 0L) return;
		shot(level, projectile, previous, current, PROJECTILE);
	}

	/** Squared distance from a point to the segment between start and end. */
	public static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 d = end.subtract(start); double l = d.lengthSqr();
		if (l < 1.0e-6) return point.distanceToSqr(start);
		// The point's projection onto the segment is clamped to its ends. For example point
		// (2,3,0) and segment (0,0,0) to (4,0,0) give t = 8/16 = 0.5, closest point (2,0,0) and
		// result 9.
		double t = Math.max(0, Math.min(1, point.subtract(start).dot(d) / l));
		return point.distanceToSqr(start.add(d.scale(t)));
	}

	private static boolean finite(Vec3 v){ return v!=null&&Double.isFinite(v.x)&&Double.isFinite(v.y)&&Double.isFinite(v.z); }

	/**
	 * Runs after each tick; the check means the map is cleared at most once per tick count.
	 */
	@SubscribeEvent public static void cleanup(ServerTickEvent.Post event) { if (tick != event.getServer().getTickCount()) { SENT.clear(); tick=event.getServer().getTickCount(); server=event.getServer(); } }
	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { SENT.clear(); server=null; tick=Integer.MIN_VALUE; }
}
