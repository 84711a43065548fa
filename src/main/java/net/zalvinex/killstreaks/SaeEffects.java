/*
 * Schedules and draws particle and sound effects per server level for three moments: the SAE
 * release, the flight trail and the impact. The public entry points turn each event into timed
 * pulses in a per-level queue. At the end of every server tick, pulses that are due are drawn in
 * priority order to players in range. Each player has a packet and particle budget per tick. A
 * level's state is dropped when it has nothing left, when the level unloads, or when the server
 * stops.
 */
package net.zalvinex.killstreaks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.universal.NativeFxDelivery;
import net.zalvinex.universal.RemoteViewSubscriptions;
import net.zalvinex.universal.StreakImpactPayload;
import net.zalvinex.universal.StreakNetwork;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "zalvinex")
public final class SaeEffects {
    /**
     * Squared reach, so it can be compared directly with distanceToSqr: 192 blocks from a player's
     * position, or 512 from the remote-view origin while remote view is active.
     */
    private static final double NORMAL_RANGE_SQR = 192.0 * 192.0;
    private static final double REMOTE_RANGE_SQR = 512.0 * 512.0;
    /**
     * Limits per player per game tick; a send with count 0 still costs one particle.
     */
    private static final int MAX_PACKETS = 48;
    private static final int MAX_PARTICLES = 160;
    private static final int MAX_PENDING = 1_024;
    private static final DustParticleOptions GOLD = new DustParticleOptions(
            new Vector3f(1.0f, 0.48f, 0.055f), 1.25f);
    private static final DustParticleOptions DUST = new DustParticleOptions(
            new Vector3f(0.44f, 0.36f, 0.27f), 1.5f);
    /**
     * Keyed by level identity; an entry lives only while it has pending pulses or live sound
     * stamps.
     */
    private static final Map<ServerLevel, WorldEffects> WORLDS = new IdentityHashMap<>();

    private SaeEffects() {
    }

    /**
     * Queues three pulses, at now, now+2 and now+6 ticks, all sharing the entity's seed.
     */
    public static void release(ServerLevel level, Entity entity, Vec3 position) {
        if (!valid(level, position)) return;
        long seed = seed(entity);
        long now = level.getGameTime();
        WorldEffects state = state(level);
        queue(state, new Pulse(Phase.RELEASE_CORE, now, position, Vec3.ZERO, seed, 1.0f));
        queue(state, new Pulse(Phase.RELEASE_RING, now + 2, position, Vec3.ZERO, seed, 2.4f));
        queue(state, new Pulse(Phase.RELEASE_SMOKE, now + 6, position, Vec3.ZERO, seed, 1.0f));
    }

    /**
     * Emits every 2nd tick for sae_parent cargo and every 3rd tick otherwise, offset by the seed.
     * For example, cadence 3, tick 10 and offset 2 give 12 mod 3 = 0, so a puff is emitted.
     * Near-zero movement emits nothing.
     */
    public static void trail(ServerLevel level, Entity entity, Vec3 previous, Vec3 current, int tick) {
        if (!valid(level, previous) || !valid(level, current)
                || previous.distanceToSqr(current) < 1.0e-5) return;
        long seed = seed(entity);
        boolean parent = entity instanceof TacticalUnitEntity unit
                && unit.cargo.equals("sae_parent");
        int cadence = parent ? 2 : 3;
        if (Math.floorMod(tick + (int) (seed & Integer.MAX_VALUE), cadence) != 0) return;
        Vec3 backwards = previous.subtract(current).normalize();
        // Starts 45% of the way from previous to current, then moves back along the path by 0.45
        // (parent) or 0.2 blocks.
        Vec3 position = previous.lerp(current, 0.45).add(backwards.scale(parent ? 0.45 : 0.2));
        queue(state(level), new Pulse(Phase.TRAIL, level.getGameTime(), position,
                backwards.scale(0.035), seed, parent ? 2.0f : 1.0f));
    }

    public static void impact(ServerLevel level, Entity entity, Vec3 position, float radius) {
        if (!valid(level, position) || !Float.isFinite(radius)) return;
        long seed = seed(entity);
        long now = level.getGameTime();
        WorldEffects state = state(level);
        // Delays the start by 0 to 4 ticks (entity id mod 5) to stagger simultaneous hits. The
        // radius is clamped to 0.5..12, so 20 becomes 12.
        long start = now + Math.floorMod(entity == null ? (int) seed : entity.getId(), 5);
        float cinematicRadius = Mth.clamp(radius, 0.5f, 12.0f);
        queue(state, new Pulse(Phase.IMPACT_FIRE, start, position, Vec3.ZERO, seed, cinematicRadius));
        queue(state, new Pulse(Phase.IMPACT_DUST, start + 2, position, Vec3.ZERO, seed, cinematicRadius));
        queue(state, new Pulse(Phase.IMPACT_SMOKE, start + 6, position, Vec3.ZERO, seed, cinematicRadius));
        // Stamps last 10 ticks. An impact within 16 blocks of a live stamp plays no sound and
        // sends no shake, so clustered hits produce a single blast.
        state.audio.removeIf(stamp -> stamp.expires <= now);
        boolean worldBlastNearby = state.audio.stream()
                .anyMatch(stamp -> stamp.at.distanceToSqr(position) < 16.0 * 16.0);
        if (!worldBlastNearby) {
            if (state.audio.size() >= 32) state.audio.removeFirst();
            state.audio.add(new SoundStamp(position, now + 10));
            // Pitch is 0.96 plus up to 0.08 taken from the seed.
            TacticalRuntime.sound(level, position,
                    NativeAudio.sfx("sae21_impact", StreakSounds.SAE_BLAST.get()),
                    1.05f, 0.96f + (float) sample(seed + 9L) * 0.08f);
            for (ServerPlayer player : level.players()) {
                double distance = RemoteViewSubscriptions.origin(player).distanceTo(position);
                if (distance < 64.0) {
                    // Shake fades linearly to zero at 64 blocks. For example, radius 4 at distance
                    // 16 gives min(1.6, 1.2) × 0.75 = 0.9.
                    StreakNetwork.send(player, new StreakImpactPayload(
                            (float) (Math.min(1.6, cinematicRadius * 0.3) * (1.0 - distance / 64.0))));
                }
            }
        }
    }

    private static boolean valid(ServerLevel level, Vec3 position) {
        return level != null && position != null
                && Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z);
    }

    /**
     * The seed depends only on the entity, so every pulse from one entity gets the same ring angle
     * and flash choice.
     */
    private static long seed(Entity entity) {
        return entity == null ? 5697073L : entity.getId() * 0x9E3779B97F4A7C15L;
    }

    private static WorldEffects state(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, ignored -> new WorldEffects());
    }

    /**
     * When the queue is full, a pulse with priority 3 or more (smoke, trail) is dropped. A more
     * important pulse evicts the earliest queued pulse of priority 3 or more, or is dropped if no
     * such pulse exists.
     */
    private static void queue(WorldEffects state, Pulse pulse) {
        if (state.pending.size() >= MAX_PENDING) {
            if (pulse.phase.priority >= 3) return;
            int replace = -1;
            for (int i = 0; i < state.pending.size(); ++i) {
                if (state.pending.get(i).phase.priority >= 3) { replace = i; break; }
            }
            if (replace < 0) return;
            state.pending.remove(replace);
        }
        state.pending.add(pulse);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(ServerTickEvent.Post event) {
        var worlds = WORLDS.entrySet().iterator();
        while (worlds.hasNext()) {
            var entry = worlds.next();
            ServerLevel level = entry.getKey();
            WorldEffects state = entry.getValue();
            long now = level.getGameTime();
            state.beginTick(now);
            state.audio.removeIf(stamp -> stamp.expires <= now);
            if (state.pending.isEmpty() && state.audio.isEmpty()) { worlds.remove(); continue; }
            List<Pulse> due = new ArrayList<>();
            for (Iterator<Pulse> iterator = state.pending.iterator(); iterator.hasNext();) {
                Pulse pulse = iterator.next();
                if (pulse.due > now) continue;
                iterator.remove();
                if (now - pulse.due <= 20) due.add(pulse);
            }
            due.sort(Comparator.comparingInt((Pulse pulse) -> pulse.phase.priority)
                    .thenComparingLong(pulse -> pulse.due));
            // Each pulse gets its own Audience, built from the players in range of that pulse's
            // position.
            for (Pulse pulse : due) draw(new Audience(level, state, pulse.at), pulse);
            if (state.pending.isEmpty() && state.audio.isEmpty()) worlds.remove();
        }
    }

    private static void draw(Audience audience, Pulse pulse) {
        Vec3 at = pulse.at;
        float radius = pulse.radius;
        switch (pulse.phase) {
            case RELEASE_CORE -> {
                audience.send(ParticleTypes.FLASH, at, 1, 0, 0, 0, 0);
                audience.send(ParticleTypes.EXPLOSION, at, 1, 0, 0, 0, 0);
                ring(audience, at, 1.05, 8, pulse.seed, 0.20, 0.045);
                audience.send(GOLD, at, 10, 0.45, 0.18, 0.45, 0.035);
                audience.send(ParticleTypes.POOF, at, 6, 0.25, 0.12, 0.25, 0.04);
            }
            case RELEASE_RING -> {
                ring(audience, at, 2.4, 12, pulse.seed, 0.26, 0.055);
                audience.send(ParticleTypes.ELECTRIC_SPARK, at, 4, 0.70, 0.20, 0.70, 0.10);
                audience.send(ParticleTypes.SMOKE, at, 6, 0.45, 0.15, 0.45, 0.015);
            }
            case RELEASE_SMOKE -> {
                audience.send(ParticleTypes.SMOKE, at.add(0, 0.20, 0), 8, 0.70, 0.25, 0.70, 0.020);
                audience.send(GOLD, at, 6, 0.80, 0.15, 0.80, 0.010);
            }
            case TRAIL -> {
                // With count 0, the offsets become the single particle's motion, scaled by speed
                // 1.
                audience.send(ParticleTypes.FLAME, at, 0, pulse.velocity.x, pulse.velocity.y,
                        pulse.velocity.z, 1);
                // Only larger (parent) trails get smoke, on one tick in four; + binds before &, so
                // this tests (seed + time) & 3.
                if (radius > 1 && ((pulse.seed + audience.level.getGameTime() & 3L) == 0)) {
                    audience.send(ParticleTypes.SMOKE, at, 1, 0.04, 0.04, 0.04, 0.008);
                }
            }
            case IMPACT_FIRE -> {
                NativeFxDelivery.emit(audience.level, "sae21_impact", at, Math.min(3.0f, radius * 0.5f));
                Vec3 core = at.add(0, 0.22, 0);
                audience.send(ParticleTypes.EXPLOSION, core, 2, radius * 0.14, 0.20, radius * 0.14, 0);
                audience.send(ParticleTypes.FLAME, core, 6, radius * 0.18, 0.35, radius * 0.18, 0.075);
                // The flash is shown only when the seed's two low bits are zero.
                if ((pulse.seed & 3L) == 0) audience.send(ParticleTypes.FLASH, core, 1, 0, 0, 0, 0);
                audience.send(GOLD, core, 5, radius * 0.17, 0.30, radius * 0.17, 0.045);
            }
            case IMPACT_DUST -> {
                Vec3 ground = at.add(0, 0.18, 0);
                audience.send(ParticleTypes.POOF, ground, 5, radius * 0.38, 0.18, radius * 0.38, 0.055);
                audience.send(DUST, ground, 6, radius * 0.45, 0.14, radius * 0.45, 0.035);
            }
            case IMPACT_SMOKE -> {
                audience.send(ParticleTypes.LARGE_SMOKE, at.add(0, 0.60, 0), 3, radius * 0.17, 0.25, radius * 0.17, 0.025);
                audience.send(ParticleTypes.SMOKE, at.add(0, 1.00, 0), 4, radius * 0.20, 0.40, radius * 0.20, 0.020);
            }
        }
    }

    /**
     * Spaces the flames evenly (8 pieces are 45° apart), rotated by an angle taken from the seed;
     * each flame moves outward at speed and upward at rise.
     */
    private static void ring(Audience audience, Vec3 center, double radius, int pieces,
                             long seed, double speed, double rise) {
        double offset = sample(seed) * Math.PI * 2.0;
        for (int i = 0; i < pieces; ++i) {
            double angle = offset + i * Math.PI * 2.0 / pieces;
            double x = Math.cos(angle), z = Math.sin(angle);
            audience.send(ParticleTypes.FLAME, center.add(x * radius, 0, z * radius),
                    0, x * speed, rise, z * speed, 1);
        }
    }

    // SplitMix64 mix of the value, mapped to [0, 1)
    private static double sample(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        WORLDS.clear();
    }

    /**
     * Lower values are drawn first, and values below 3 are never evicted by queue.
     */
    private enum Phase {
        RELEASE_CORE(0), IMPACT_FIRE(0),
        RELEASE_RING(1), IMPACT_DUST(2),
        RELEASE_SMOKE(3), IMPACT_SMOKE(3), TRAIL(4);

        final int priority;

        Phase(int priority) {
            this.priority = priority;
        }
    }

    /**
     * due is a game tick; velocity is read only by TRAIL.
     */
    private record Pulse(Phase phase, long due, Vec3 at, Vec3 velocity, long seed, float radius) {
    }

    private record SoundStamp(Vec3 at, long expires) {
    }

    private static final class Budget {
        int packets;
        int particles;
    }

    private static final class Audience {
        final ServerLevel level;
        final WorldEffects state;
        final List<ServerPlayer> players = new ArrayList<>();

        /**
         * Players in remote view are measured from their view origin with the wider range; other
         * players from their own position.
         */
        Audience(ServerLevel level, WorldEffects state, Vec3 at) {
            this.level = level;
            this.state = state;
            for (ServerPlayer player : level.players()) {
                boolean remote = RemoteViewSubscriptions.active(player);
                Vec3 eye = remote ? RemoteViewSubscriptions.origin(player) : player.position();
                if (eye.distanceToSqr(at) < (remote ? REMOTE_RANGE_SQR : NORMAL_RANGE_SQR)) {
                    players.add(player);
                }
            }
        }

        <T extends ParticleOptions> void send(T options, Vec3 at, int count,
                double dx, double dy, double dz, double speed) {
            int cost = Math.max(1, count);
            for (ServerPlayer player : players) {
                Budget budget = state.budgets.computeIfAbsent(player.getUUID(), ignored -> new Budget());
                // An over-budget player is skipped for this send only, and usage is charged only
                // when sendParticles reports that it sent.
                if (budget.packets >= MAX_PACKETS || budget.particles + cost > MAX_PARTICLES) continue;
                if (level.sendParticles(player, options, true, at.x, at.y, at.z,
                        count, dx, dy, dz, speed)) {
                    ++budget.packets;
                    budget.particles += cost;
                }
            }
        }
    }

    private static final class WorldEffects {
        final List<Pulse> pending = new ArrayList<>();
        final List<SoundStamp> audio = new ArrayList<>();
        final Map<UUID, Budget> budgets = new HashMap<>();
        /**
         * Starts at Long.MIN_VALUE, so the first beginTick clears the budgets.
         */
        long tick = Long.MIN_VALUE;

        void beginTick(long now) {
            if (now != tick) {
                tick = now;
                budgets.clear();
            }
        }
    }
}
