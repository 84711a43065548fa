/*
 * Decides whether a kill-streak aircraft's flight fits the level and, if it doesn't, how many
 * blocks the flight must be raised. The entry points map a reward to a unit kind and call
 * selectLift. selectLift caches one answer per level, game tick and request. plan then walks the
 * kind's route at lift 0, and for aircraft and cruise kinds at higher lifts, adding a departure
 * leg for persistent kinds. Checker does the block work: it sweeps a box along the route using
 * cached chunk tops and per-column solid bits, and a bitmask search first confirms open sky near
 * the player before any climb is tried.
 */
package net.zalvinex.universal;

import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntFunction;

import net.zalvinex.killstreaks.ChopperIngress;
import net.zalvinex.killstreaks.DeliveryFlight;
import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.NativeCruiseFlight;
import net.zalvinex.killstreaks.NativeVtolFlight;
import net.zalvinex.killstreaks.PrecisionFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Approves only flight plans that actually fit; the full route, not only origin/center, is modelled. */
public final class AircraftAirspace {
    /**
     * Blocks kept free above and below a flight point; box, clamp and the hemisphere search all
     * pad by this amount.
     */
    private static final int VERTICAL_CLEARANCE = 3;
    /**
     * Radius of the sphere around the player that hemisphere searches for open sky; because it is
     * 64, each relative height fits in one bit of a long.
     */
    private static final int SEARCH_RADIUS = 64;
    /**
     * Width of the square grid of columns covering the search sphere, with the player's column in
     * the middle.
     */
    private static final int GRID = SEARCH_RADIUS * 2 + 1;
    /**
     * Mask of the relative heights a column may ever report; hemisphere ANDs it with the per-call
     * height range.
     */
    private static final long CENTER_HEIGHTS = 0x3FFF_FFFF_FFFF_FFF8L;
    /**
     * Per-level plan cache. It is keyed by identity, so each ServerLevel instance has its own
     * entry, and it lives until clear() is called.
     */
    private static final Map<ServerLevel, TickPlans> PLANS = new IdentityHashMap<>();

    private AircraftAirspace() {
    }

    /**
     * Everything that can change a plan's result within one tick; two requests with equal keys
     * reuse the cached lift.
     */
    private record PlanKey(UUID owner, Vec3 player, TacticalUnitEntity.Kind kind, Vec3 center,
            float heading, Vec3 cruiseLook) {
    }

    /**
     * Lifts computed during a single game tick. The map keeps insertion order so that the oldest
     * entry can be evicted first.
     */
    private static final class TickPlans {
        final long tick;
        final Map<PlanKey, Integer> lifts = new LinkedHashMap<>();
        TickPlans(long tick) { this.tick = tick; }
    }

    /**
     * Drops every cached plan, for all levels.
     */
    public static void clear() {
        PLANS.clear();
    }

    /**
     * Checks a reward centred on the player. A null reward, or a reward that doesn't map to one of
     * these kinds, passes after the permission check without any airspace test.
     */
    public static boolean direct(ServerPlayer player, StreakReward reward) {
        if (!StreakAirspace.permitted(player, reward)) {
            return false;
        }
        if (reward == null) {
            return true;
        }
        TacticalUnitEntity.Kind resolved = switch (reward) {
            case UAV -> TacticalUnitEntity.Kind.UAV;
            case COUNTER_UAV -> TacticalUnitEntity.Kind.COUNTER_UAV;
            case ADVANCED_UAV -> TacticalUnitEntity.Kind.ADVANCED_UAV;
            case OVERWATCH_HELO -> TacticalUnitEntity.Kind.OVERWATCH;
            case CHOPPER_GUNNER -> TacticalUnitEntity.Kind.CHOPPER;
            case GUNSHIP -> TacticalUnitEntity.Kind.GUNSHIP;
            case CRUISE_MISSILE -> TacticalUnitEntity.Kind.CRUISE;
            default -> null;
        };
        // An approval runs the full plan at the player's position and yaw.
        return resolved == null || approve(player, resolved, player.position(), player.getYRot());
    }

    /**
     * Checks a reward aimed at a point. The point is first snapped to the ground by
     * TacticalRuntime.ground, and any reward not listed here is planned as a DELIVERY flight.
     */
    public static boolean target(ServerPlayer player, StreakReward reward, Vec3 point, float heading) {
        if (!StreakAirspace.permitted(player, reward)) {
            return false;
        }
        TacticalUnitEntity.Kind resolved = switch (reward) {
            case PRECISION_AIRSTRIKE -> TacticalUnitEntity.Kind.PRECISION;
            case SAE -> TacticalUnitEntity.Kind.SAE;
            case STEALTH_BOMBER -> TacticalUnitEntity.Kind.STEALTH;
            case VTOL_JET -> TacticalUnitEntity.Kind.VTOL;
            case MORTAR_STRIKE -> TacticalUnitEntity.Kind.BOMB;
            default -> TacticalUnitEntity.Kind.DELIVERY;
        };
        return approve(player, resolved, TacticalRuntime.ground(player.serverLevel(), point), heading);
    }

    /**
     * Shows the "no airspace" action-bar message only when no lift works.
     */
    private static boolean approve(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 center, float heading) {
        if (selectLift(player, kind, center, heading) >= 0) {
            return true;
        }
        player.displayClientMessage(Component.translatable("message.zalvinex.no_airspace"), true);
        return false;
    }

    /**
     * Returns the smallest lift in blocks that makes the kind's route clear, 0 if it already fits,
     * or -1 if no lift fits or the kind isn't permitted in this level.
     */
    public static int selectLift(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 center, float heading) {
        if (!StreakAirspace.permitted(player.serverLevel(), kind)) {
            return -1;
        }
        ServerLevel level = player.serverLevel();
        long tick = level.getGameTime();
        TickPlans plans = PLANS.get(level);
        // The cache holds only the current tick: the first request on a new game tick replaces the
        // whole map.
        if (plans == null || plans.tick != tick) {
            plans = new TickPlans(tick);
            PLANS.put(level, plans);
        }
        // The heading is wrapped so that equal directions share an entry, for example 370 and 10
        // both become 10. Only cruise keys carry the look vector; other kinds use zero so that it
        // never splits their entries.
        PlanKey key = new PlanKey(player.getUUID(), player.position(), kind, center,
                Mth.wrapDegrees(heading),
                kind == TacticalUnitEntity.Kind.CRUISE ? player.getLookAngle() : Vec3.ZERO);
        Integer cached = plans.lifts.get(key);
        if (cached != null) {
            return cached;
        }
        int lift = plan(player, kind, center, key.heading);
        // Caps the tick's cache at 128 entries by removing the oldest inserted key before adding a
        // new one.
        if (plans.lifts.size() >= 128) {
            plans.lifts.remove(plans.lifts.keySet().iterator().next());
        }
        plans.lifts.put(key, lift);
        return lift;
    }

    /**
     * Tries lift 0 first, then searches upward within the limits of the build height and the
     * kind's ceiling. A fresh Checker, which doesn't load chunks, is shared by every attempt so
     * that its chunk and column caches are reused.
     */
    private static int plan(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 center, float heading) {
        ServerLevel level = player.serverLevel();
        Checker check = new Checker(level, false);
        Vec3 cruiseLaunch = kind == TacticalUnitEntity.Kind.CRUISE
                ? NativeCruiseFlight.clamp(level, NativeCruiseFlight.launchOrigin(player, center))
                : Vec3.ZERO;
        // mission returns 0 when clear; otherwise it returns a positive depth, or
        // Integer.MAX_VALUE for an obstruction that no lift can clear.
        int blocked = mission(check, kind, center, heading, cruiseLaunch, 0);
        if (blocked == 0) {
            return 0;
        }
        // Only aircraft and cruise kinds may be raised; any other blocked kind is refused
        // outright.
        if (!AircraftFlight.aircraft(kind) && kind != TacticalUnitEntity.Kind.CRUISE) {
            return -1;
        }
        // Cruise uses its own ceiling. Other kinds use the highest y that clamp allows.
        int ceiling = kind == TacticalUnitEntity.Kind.CRUISE ? NativeCruiseFlight.ceiling(level)
                : level.getMaxBuildHeight() - 1 - VERTICAL_CLEARANCE;
        // The largest lift is the usable vertical range between both clearance margins. Cruise and
        // precision routes are further capped so that their reference point stays under the
        // ceiling.
        int maximum = level.getMaxBuildHeight() - level.getMinBuildHeight() - 1 - 2 * VERTICAL_CLEARANCE;
        if (kind == TacticalUnitEntity.Kind.CRUISE) {
            maximum = Math.min(maximum, (int) Math.floor(ceiling - cruiseLaunch.y));
        }
        if (kind == TacticalUnitEntity.Kind.PRECISION) {
            maximum = Math.min(maximum,
                    (int) Math.floor(ceiling - PrecisionFlight.position(center, heading, 60).y));
        }
        // If there is no room to climb, or no open sky for the kind's footprint within the search
        // sphere around the player, the plan fails before any lifted route is tried.
        if (maximum < 1 || !check.hemisphere(player.position(), halfSpan(kind))) {
            return -1;
        }
        // Fixed-shape routes are raised by the reported obstruction depth; the others climb one block at a time.
        boolean fixedHorizontal = kind != TacticalUnitEntity.Kind.PRECISION
                && kind != TacticalUnitEntity.Kind.CRUISE;
        // For fixed routes the step is the depth reported by the last check. For example, a first
        // check with depth 5 gives lift 5; if that check reports depth 2, the next try is lift 7.
        // A blocked departure leg reports depth 1, so those routes climb one block at a time.
        for (int lift = fixedHorizontal ? blocked : 1; lift <= maximum; lift += fixedHorizontal ? blocked : 1) {
            blocked = mission(check, kind, center, heading, cruiseLaunch, lift);
            if (blocked == 0) {
                return lift;
            }
            // The obstruction sits in the top clearance band, where clamping prevents any lift
            // from passing over it.
            if (fixedHorizontal && blocked == Integer.MAX_VALUE) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Checks the lifted route and, for persistent kinds, the departure flown from the route's last
     * point. Returns 0 if both are clear; otherwise it returns the route's blocking value, or 1
     * for a blocked departure.
     */
    private static int mission(Checker check, TacticalUnitEntity.Kind kind, Vec3 center, float heading,
            Vec3 cruiseLaunch, int lift) {
        IntFunction<Vec3> path = route(check.level, kind, center, heading, cruiseLaunch, lift);
        int ticks = routeTicks(kind);
        // Only cruise routes are height-clamped with the cruise rules; all others use this class's
        // clamp.
        int blocked = check.route(path, ticks, halfSpan(kind), kind == TacticalUnitEntity.Kind.CRUISE);
        if (blocked != 0) {
            return blocked;
        }
        if (!AircraftFlight.persistent(kind)) {
            return 0;
        }
        // The final direction comes from the last two clamped ticks, so the departure starts
        // exactly where the checked route ended.
        Vec3 last = clamp(check.level, path.apply(ticks - 1));
        Vec3 previous = clamp(check.level, path.apply(ticks - 2));
        Vec3 velocity = last.subtract(previous);
        // Uses the game's yaw convention, atan2(-x, z), and keeps the requested heading when there
        // is no horizontal motion. Pitch is negated, so a climb gives a negative pitch.
        float yaw = velocity.horizontalDistanceSqr() < 1.0E-8
                ? heading : (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
        float pitch = velocity.lengthSqr() < 1.0E-8 ? 0.0F
                : (float) -Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance()));
        IntFunction<Vec3> departure = t -> AircraftFlight.departure(last, yaw, pitch, kind, t);
        int departureBlocked = check.route(departure, AircraftFlight.DEPARTURE_TICKS, halfSpan(kind));
        // Any blocked departure is reduced to 1, so plan's lift search can only step one block
        // past it.
        return departureBlocked == 0 ? 0 : 1;
    }

    /**
     * Number of ticks of each kind's route to simulate. Any kind not listed gets 0.
     */
    private static int routeTicks(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, ADVANCED_UAV -> AircraftFlight.APPROACH_TICKS + 600;
            case COUNTER_UAV -> 600;
            case OVERWATCH -> 40 + 50 + 1200;
            case CHOPPER -> StreakTimings.entry("chopper_gunner");
            case GUNSHIP -> 80 + 1120;
            case PRECISION -> 80 + 130 + 160;
            case SAE -> 80 + 320;
            case STEALTH -> 64 + 336;
            case VTOL -> 1200 + NativeVtolFlight.INGRESS_TICKS;
            case DELIVERY -> 260;
            case CRUISE -> 60;
            default -> 0;
        };
    }

    /**
     * Builds tick-to-position functions for each kind. Precision and cruise build the lift into
     * their own path; every other path is shifted straight up by the lift.
     */
    private static IntFunction<Vec3> route(ServerLevel level, TacticalUnitEntity.Kind kind, Vec3 center, float heading,
            Vec3 cruiseLaunch, int lift) {
        IntFunction<Vec3> base = switch (kind) {
            case UAV, ADVANCED_UAV -> t -> {
                double height = kind == TacticalUnitEntity.Kind.UAV ? 120.0 : 160.0;
                return t < AircraftFlight.APPROACH_TICKS
                        ? AircraftFlight.approach(center, heading, t, 60.0, height, 0.022)
                        : AircraftFlight.orbit(center, heading, t - AircraftFlight.APPROACH_TICKS, 60.0, height, 0.022);
            };
            case COUNTER_UAV -> t -> center.add(Math.sin(t * 0.025) * 3.0, 100.0, Math.cos(t * 0.025) * 3.0);
            case GUNSHIP -> t -> GunshipFlight.position(center, heading, t);
            case CHOPPER -> t -> ChopperIngress.position(center, heading,
                    t / (double) StreakTimings.entry("chopper_gunner"), level.getMinBuildHeight(), level.getMaxBuildHeight());
            case OVERWATCH -> t -> t < AircraftFlight.APPROACH_TICKS
                    ? AircraftFlight.approach(center, heading, t, 18.0, 30.0, 0.028)
                    : AircraftFlight.orbit(center, heading, t - AircraftFlight.APPROACH_TICKS, 18.0, 30.0, 0.028);
            case PRECISION -> t -> PrecisionFlight.position(center, heading, t, lift);
            case SAE, STEALTH -> t -> AircraftFlight.passPosition(kind, center, heading, t);
            case VTOL -> t -> NativeVtolFlight.position(center, heading, t);
            case DELIVERY -> t -> DeliveryFlight.position(center, heading, t);
            case CRUISE -> {
                Vec3 launch = NativeCruiseFlight.clamp(level, cruiseLaunch.add(0.0, lift, 0.0));
                // Room is the launch height above ground minus 18 blocks, and
                // NativeCruiseFlight.pitch turns it into the cruise's pitch.
                double room = launch.y - TacticalRuntime.ground(level, launch).y - 18.0;
                float pitch = NativeCruiseFlight.pitch(room);
                yield t -> NativeCruiseFlight.position(launch, heading, pitch, t);
            }
            default -> t -> center.add(0.0, 55.0, 0.0);
        };
        return kind == TacticalUnitEntity.Kind.PRECISION || kind == TacticalUnitEntity.Kind.CRUISE
                ? base : t -> base.apply(t).add(0.0, lift, 0.0);
    }

    /**
     * Horizontal half-width in blocks of the box swept around each route point. The footprint is 2
     * × halfSpan + 1 columns wide, and unlisted kinds use 1.
     */
    static int halfSpan(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, CRUISE -> 3;
            case PRECISION, ADVANCED_UAV -> 5;
            case COUNTER_UAV -> 0;
            case CHOPPER -> 13;
            case OVERWATCH -> 8;
            case SAE, DELIVERY -> 11;
            case GUNSHIP -> 29;
            case STEALTH -> 12;
            case VTOL -> 9;
            default -> 1;
        };
    }

    /**
     * Keeps y between the minimum build height plus the clearance and the maximum build height
     * minus 1 minus the clearance, so that the swept box stays inside the world. x and z are
     * unchanged.
     */
    public static Vec3 clamp(ServerLevel level, Vec3 p) {
        return new Vec3(p.x, Mth.clamp(p.y, level.getMinBuildHeight() + VERTICAL_CLEARANCE,
                level.getMaxBuildHeight() - 1 - VERTICAL_CLEARANCE), p.z);
    }

    /**
     * topExclusive is the y just above the highest section that isn't all air, or the minimum
     * build height for an unloaded or empty chunk.
     */
    private record ChunkInfo(LevelChunk chunk, int topExclusive) { }

    /**
     * Per-column cache indexed by y minus the minimum build height: known marks blocks already
     * read, and solid marks those that weren't air.
     */
    private static final class ColumnBits {
        final BitSet known = new BitSet();
        final BitSet solid = new BitSet();
    }

    /**
     * Block-level sweep helper that lives for one plan or one movement check. With load false,
     * unloaded chunks are treated as empty in box and as unusable in the hemisphere search.
     */
    private static final class Checker {
        private final ServerLevel level;
        private final boolean load;
        private final Map<Long, ChunkInfo> chunks = new HashMap<>();
        private final Map<Long, ColumnBits> columns = new HashMap<>();
        private final BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();

        Checker(ServerLevel level, boolean load) {
            this.level = level;
            this.load = load;
        }

        /**
         * Looks a chunk up by its packed position and caches the result, including a null chunk,
         * so each chunk is fetched and its sections scanned at most once per Checker.
         */
        private ChunkInfo chunk(int x, int z) {
            long key = ChunkPos.asLong(x, z);
            ChunkInfo cached = chunks.get(key);
            if (cached != null) {
                return cached;
            }
            LevelChunk value = level.getChunkSource().getChunkNow(x, z);
            if (value == null && load) {
                value = level.getChunk(x, z);
            }
            // Scans sections from the top down. The first non-air section at index i gives top =
            // minimum build height + 16 × (i + 1).
            int top = level.getMinBuildHeight();
            if (value != null) {
                LevelChunkSection[] sections = value.getSections();
                for (int i = sections.length - 1; i >= 0; i--) {
                    if (!sections[i].hasOnlyAir()) {
                        top = level.getMinBuildHeight() + ((i + 1) << 4);
                        break;
                    }
                }
            }
            ChunkInfo result = new ChunkInfo(value, top);
            chunks.put(key, result);
            return result;
        }

        /**
         * Returns the highest non-air y in [low, high] of one column, or Integer.MIN_VALUE if
         * there is none. The chunk's top and the surface heightmap both cut the scan short.
         */
        private int highestSolid(ChunkInfo info, int x, int z, int low, int high) {
            if (info.topExclusive <= low) {
                return Integer.MIN_VALUE;
            }
            int top = info.chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            if (top < low) {
                return Integer.MIN_VALUE;
            }
            high = Math.min(high, top);
            // Packs x into the high 32 bits and z into the low 32 bits; & binds tighter than ^, so
            // only z is masked.
            long key = ((long) x << 32) ^ z & 0xFFFF_FFFFL;
            ColumnBits bits = columns.computeIfAbsent(key, k -> new ColumnBits());
            // Scans downward so that the first solid block found is the highest one.
            for (int y = high; y >= low; y--) {
                int index = y - level.getMinBuildHeight();
                int section = index >> 4;
                // When a section is all air, y jumps to that section's base; the loop's y-- then
                // moves to the top of the section below.
                if (info.chunk.getSections()[section].hasOnlyAir()) {
                    y = level.getMinBuildHeight() + (section << 4);
                    continue;
                }
                // Each block is read at most once per Checker, and later scans reuse the cached
                // solid bit.
                if (!bits.known.get(index)) {
                    bits.known.set(index);
                    if (!info.chunk.getBlockState(block.set(x, y, z)).isAir()) {
                        bits.solid.set(index);
                    }
                }
                if (bits.solid.get(index)) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }

        int route(IntFunction<Vec3> route, int ticks, int radius) {
            return route(route, ticks, radius, false);
        }

        private Vec3 height(Vec3 p, boolean cruise) {
            return cruise ? NativeCruiseFlight.clamp(level, p) : AircraftAirspace.clamp(level, p);
        }

        /**
         * Samples the route every 4 ticks and subdivides each sample gap into steps of at most 2
         * blocks, sweeping a box between neighbouring clamped points. The start point is checked
         * on its own first.
         */
        int route(IntFunction<Vec3> route, int ticks, int radius, boolean cruise) {
            Vec3 rawPrevious = route.apply(0);
            Vec3 previous = height(rawPrevious, cruise);
            int blocked = box(previous, previous, radius);
            if (blocked != 0) {
                return blocked;
            }
            // Running to ticks + 3 with min(tick, ticks) always samples the final tick: for ticks
            // 62 the samples are 4, 8, …, 60, then 62.
            for (int tick = 4; tick <= ticks + 3; tick += 4) {
                Vec3 rawNext = route.apply(Math.min(tick, ticks));
                // Steps come from the raw, unclamped distance, so a 9-block gap gives 5 steps.
                int steps = Math.max(1, (int) Math.ceil(rawPrevious.distanceTo(rawNext) / 2.0));
                for (int i = 1; i <= steps; i++) {
                    Vec3 next = height(rawPrevious.lerp(rawNext, i / (double) steps), cruise);
                    blocked = box(previous, next, radius);
                    if (blocked != 0) {
                        return blocked;
                    }
                    previous = next;
                }
                rawPrevious = rawNext;
            }
            return 0;
        }

        /**
         * Same 2-block stepping as route, but along one straight line with no per-step clamping.
         */
        int segment(Vec3 from, Vec3 to, int radius) {
            int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 2.0));
            Vec3 previous = from;
            for (int i = 1; i <= steps; i++) {
                Vec3 next = from.lerp(to, i / (double) steps);
                int blocked = box(previous, next, radius);
                if (blocked != 0) {
                    return blocked;
                }
                previous = next;
            }
            return 0;
        }

        /**
         * Sweeps the box spanning both points, padded by radius horizontally and by the clearance
         * vertically. Returns 0 if it is clear; otherwise it returns the depth of the first
         * obstruction found, which is its y − low + 1. For example, low 70 with a block at 74
         * gives 5, and raising by 5 lifts low to 75.
         */
        private int box(Vec3 from, Vec3 to, int radius) {
            int low = Math.max(level.getMinBuildHeight(),
                    Mth.floor(Math.min(from.y, to.y) - VERTICAL_CLEARANCE));
            int high = Math.min(level.getMaxBuildHeight() - 1,
                    Mth.floor(Math.max(from.y, to.y) + VERTICAL_CLEARANCE));
            if (low > high) {
                return 0;
            }
            int left = Mth.floor(Math.min(from.x, to.x) - radius);
            int right = Mth.floor(Math.max(from.x, to.x) + radius);
            int front = Mth.floor(Math.min(from.z, to.z) - radius);
            int back = Mth.floor(Math.max(from.z, to.z) + radius);
            for (int cx = left >> 4; cx <= right >> 4; cx++) {
                for (int cz = front >> 4; cz <= back >> 4; cz++) {
                    ChunkInfo info = chunk(cx, cz);
                    // Unloaded chunks and chunks whose content stays below the box are skipped, so
                    // they never block.
                    if (info.chunk == null || info.topExclusive <= low) {
                        continue;
                    }
                    int x0 = Math.max(left, cx * 16);
                    int x1 = Math.min(right, cx * 16 + 15);
                    int z0 = Math.max(front, cz * 16);
                    int z1 = Math.min(back, cz * 16 + 15);
                    for (int x = x0; x <= x1; x++) {
                        for (int z = z0; z <= z1; z++) {
                            int obstruction = highestSolid(info, x, z, low, high);
                            if (obstruction != Integer.MIN_VALUE) {
                                // An obstruction at or above the top clamped height minus the
                                // clearance can't be cleared by any lift, because clamp caps the
                                // route's y.
                                return obstruction >= level.getMaxBuildHeight() - 1 - 2 * VERTICAL_CLEARANCE
                                        ? Integer.MAX_VALUE
                                        : obstruction - low + 1;
                            }
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Tests whether a footprint of (2 × radius + 1)² columns can float, with clearance,
         * somewhere inside a 64-block sphere above the player. Each grid column gets a bitmask
         * whose bit dy means blocks base+dy−3 through base+dy+3 are free.
         */
        boolean hemisphere(Vec3 player, int radius) {
            int base = Mth.floor(player.y);
            int maxDy = Math.min(SEARCH_RADIUS - VERTICAL_CLEARANCE,
                    level.getMaxBuildHeight() - 1 - base - VERTICAL_CLEARANCE);
            int minDy = Math.max(VERTICAL_CLEARANCE, level.getMinBuildHeight() - base + VERTICAL_CLEARANCE);
            if (maxDy < minDy) {
                return false;
            }
            // Highest dy at which a footprint centred on the player stays inside the sphere at its
            // corners (±radius, ±radius).
            int centerTop = (int) Math.floor(Math
                    .sqrt(SEARCH_RADIUS * SEARCH_RADIUS - 2.0 * radius * radius)) - VERTICAL_CLEARANCE;
            if (skyRoom(player, radius, minDy, Math.min(maxDy, centerTop))) {
                return true;
            }
            // Bits minDy through maxDy. maxDy is at most 61, so the shift never leaves the 64-bit
            // range.
            long allowed = CENTER_HEIGHTS & ((1L << (maxDy + 1)) - 1L) & (-1L << minDy);
            long[] masks = new long[GRID * GRID];
            for (int iz = 0; iz < GRID; iz++) {
                for (int ix = 0; ix < GRID; ix++) {
                    int dx = ix - SEARCH_RADIUS;
                    int dz = iz - SEARCH_RADIUS;
                    if (dx * dx + dz * dz > SEARCH_RADIUS * SEARCH_RADIUS) {
                        continue;
                    }
                    int x = Mth.floor(player.x) + dx;
                    int z = Mth.floor(player.z) + dz;
                    ChunkInfo info = chunk(x >> 4, z >> 4);
                    if (info.chunk == null || !level.getWorldBorder().isWithinBounds(block.set(x, base, z))) {
                        continue;
                    }
                    // If the chunk's content lies wholly below the lowest window, every allowed
                    // height in this column is free without reading any blocks.
                    if (info.topExclusive <= base + minDy - VERTICAL_CLEARANCE) {
                        masks[iz * GRID + ix] = allowed;
                        continue;
                    }
                    long heights = 0L;
                    // The window climbs one dy when free. On a hit it jumps past the obstacle:
                    // with base 64 and an obstacle at 68, dy goes from 3 to 8, whose window starts
                    // at 69.
                    for (int dy = minDy; dy <= maxDy; ) {
                        int obstacle = highestSolid(info, x, z, base + dy - VERTICAL_CLEARANCE,
                                base + dy + VERTICAL_CLEARANCE);
                        if (obstacle == Integer.MIN_VALUE) {
                            heights |= 1L << dy;
                            dy++;
                        } else {
                            dy = obstacle - base + VERTICAL_CLEARANCE + 1;
                        }
                    }
                    masks[iz * GRID + ix] = heights & allowed;
                }
            }
            // Two sliding ANDs, along x then along z, leave each entry at (z − r, x − r) holding
            // the heights free across the whole footprint centred at (x, z).
            int span = 2 * radius + 1;
            masks = rangeAnd(masks, span, true);
            masks = rangeAnd(masks, span, false);
            for (int z = radius; z < GRID - radius; z++) {
                for (int x = radius; x < GRID - radius; x++) {
                    // Uses the footprint's farthest corner from the player, so only heights where
                    // every corner stays inside the sphere count.
                    int dx = Math.abs(x - SEARCH_RADIUS) + radius;
                    int dz = Math.abs(z - SEARCH_RADIUS) + radius;
                    int room = SEARCH_RADIUS * SEARCH_RADIUS - dx * dx - dz * dz;
                    if (room < 0) {
                        continue;
                    }
                    int top = (int) Math.floor(Math.sqrt(room)) - VERTICAL_CLEARANCE;
                    if (top < minDy) {
                        continue;
                    }
                    // Bits 0 through the highest height allowed at this centre; the masks already
                    // exclude anything below minDy.
                    long sphereHeights = (1L << (Math.min(maxDy, top) + 1)) - 1L;
                    if ((masks[(z - radius) * GRID + x - radius] & sphereHeights) != 0L) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Quick test: every footprint column is loaded, inside the border and has no surface at or above the top test height. */
        private boolean skyRoom(Vec3 player, int radius, int minDy, int maxDy) {
            if (maxDy < minDy) {
                return false;
            }
            int base = Mth.floor(player.y);
            int left = Mth.floor(player.x) - radius;
            int front = Mth.floor(player.z) - radius;
            int bottom = base + maxDy - VERTICAL_CLEARANCE;
            for (int x = left; x <= left + 2 * radius; x++) {
                for (int z = front; z <= front + 2 * radius; z++) {
                    ChunkInfo info = chunk(x >> 4, z >> 4);
                    if (info.chunk == null || !level.getWorldBorder().isWithinBounds(block.set(x, base, z))) {
                        return false;
                    }
                    if (info.topExclusive > bottom && info.chunk.getHeight(
                            Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) >= bottom) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Returns, for each entry, the AND of span consecutive entries starting there along one
         * axis. Entries whose window would run past the grid stay 0.
         */
        private static long[] rangeAnd(long[] input, int span, boolean horizontal) {
            int stride = horizontal ? 1 : GRID;
            int power = Integer.highestOneBit(span);
            long[] current = input;
            // Doubling: after each pass, entries hold the AND of 2 × length inputs. The loop stops
            // at the largest power of two not above span.
            for (int length = 1; length < power; length *= 2) {
                long[] next = new long[GRID * GRID];
                for (int z = 0; z < GRID; z++) {
                    for (int x = 0; x < GRID; x++) {
                        if ((horizontal ? x : z) + 2 * length <= GRID) {
                            int i = z * GRID + x;
                            next[i] = current[i] & current[i + length * stride];
                        }
                    }
                }
                current = next;
            }
            if (power == span) {
                return current;
            }
            // Two overlapping power-length windows cover span. For span 5, power is 4 and the
            // windows start at i and i + 1.
            long[] result = new long[GRID * GRID];
            int remainder = span - power;
            for (int z = 0; z < GRID; z++) {
                for (int x = 0; x < GRID; x++) {
                    if ((horizontal ? x : z) + span <= GRID) {
                        int i = z * GRID + x;
                        result[i] = current[i] & current[i + remainder * stride];
                    }
                }
            }
            return result;
        }
    }

    /** Checks a visible aircraft's step between two points; steps longer than 64 blocks are refused. */
    public static boolean movement(TacticalUnitEntity unit, Vec3 from, Vec3 to) {
        // Non-server levels and invisible kinds are never restricted.
        if (!(unit.level() instanceof ServerLevel level) || !AircraftFlight.visible(unit.kind())) {
            return true;
        }
        // Compared squared, so this means more than 64 blocks apart.
        if (from.distanceToSqr(to) > 64.0 * 64.0) {
            return false;
        }
        // This Checker may load chunks, so terrain that isn't loaded yet still blocks a live
        // aircraft. Only the two endpoints are clamped.
        return new Checker(level, true).segment(clamp(level, from), clamp(level, to),
                halfSpan(unit.kind())) == 0;
    }
}
