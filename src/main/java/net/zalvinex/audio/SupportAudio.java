/*
 * Builds per-player snapshots of nearby tactical units for the client's engine and flight audio,
 * and routes one-shot sounds over long distances. `sendSnapshots` scans every level, derives each
 * unit's velocity from its displacement since the previous sample in `PREVIOUS`, and sends each
 * player the nearest audible units as a `SupportAudioPayload`. `sendSnapshot` does the same for
 * one player without advancing the stored samples. `broadcast` sends listed long-range one-shots
 * as custom payloads sized by sound type; other sounds play normally and are also sent to remote
 * viewers who are outside normal hearing range.
 */
package net.zalvinex.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.killstreaks.TacticalUnitEntity.Kind;
import net.zalvinex.universal.AircraftCrashLibrary;
import net.zalvinex.universal.AircraftFlight;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.RemoteViewSubscriptions;
import net.zalvinex.universal.StreakNetwork;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SupportAudio {
    /**
     * Last observed position, the game tick it was taken, and the velocity derived at that tick.
     */
    private record Sample(Vec3 at, long tick, Vec3 velocity) {}
    /**
     * Keyed by entity identity; pruned at the end of each `sendSnapshots` pass.
     */
    private static final Map<TacticalUnitEntity, Sample> PREVIOUS = new IdentityHashMap<>();
    private SupportAudio() {}
    public static void clear() { PREVIOUS.clear(); }
    /**
     * Returns the looping engine sound for a kind, or null when the kind has no engine loop. Null
     * kinds are the UAV variants, stealth and cruise, then anything with no sound in
     * `StreakSounds.engine` or the fallbacks below.
     */
    public static SoundEvent engine(Kind kind) {
        if (kind == Kind.UAV || kind == Kind.COUNTER_UAV || kind == Kind.ADVANCED_UAV || kind == Kind.STEALTH || kind == Kind.CRUISE) return null;
        SoundEvent nativeLoop = StreakSounds.engine(kind); if (nativeLoop != null) return nativeLoop;
        return switch (kind) { case PRECISION -> StreakSounds.AIRSTRIKE_APPROACH.get();
            case VTOL -> NativeAudio.sfx("vtol_engine", StreakSounds.JET.get());
            case SAE -> null; default -> null; };
    }
    /**
     * Audible radius in blocks; snapshots add a 64-block margin, so a sentry (40) is included out
     * to 104 blocks.
     */
    public static double radius(Kind kind) { return switch (kind) { case SENTRY -> 40.0; case WHEELSON -> 64.0; case BOMB_DRONE -> 96.0; default -> 512.0; }; }
    public static void sendSnapshots(MinecraftServer server) {
        // Collected across all levels so the final `retainAll` keeps samples for units in every
        // dimension.
        Set<TacticalUnitEntity> alive = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerLevel level : server.getAllLevels()) {
            List<TacticalUnitEntity> units = new ArrayList<>();
            Map<TacticalUnitEntity, Vec3> velocities = new IdentityHashMap<>();
            for (Entity entity : level.getAllEntities()) {
                // Skips units still within their spawn delay and units with neither an engine
                // sound nor visible flight.
                if (!(entity instanceof TacticalUnitEntity unit) || !unit.isAlive() || unit.isRemoved() || unit.age < unit.delay
                        || (engine(unit.kind()) == null && !AircraftFlight.visible(unit.kind()))) continue;
                units.add(unit); alive.add(unit);
                // Velocity is computed before the sample is overwritten, because it depends on the
                // old position.
                Vec3 velocity = velocity(unit, PREVIOUS.get(unit), level.getGameTime());
                PREVIOUS.put(unit, new Sample(unit.position(), level.getGameTime(), velocity));
                velocities.put(unit, velocity);
            }
            for (ServerPlayer player : level.players()) {
                Vec3 listener = RemoteViewSubscriptions.origin(player);
                // Keeps units within radius plus 64, nearest first, capped at 128 to match the
                // payload limit. Speed is multiplied by 20 to turn blocks per tick into blocks per
                // second.
                List<SupportAudioPayload.Source> sources = units.stream()
                        .filter(unit -> player.isAlive() && unit.position().distanceToSqr(listener) < Math.pow(radius(unit.kind()) + 64.0, 2.0))
                        .sorted(Comparator.comparingDouble(unit -> unit.position().distanceToSqr(listener))).limit(128)
                        .map(unit -> { Vec3 velocity = velocities.get(unit); return new SupportAudioPayload.Source(unit.getId(), unit.kind().ordinal(),
                                unit.getX(), unit.getY(), unit.getZ(), unit.aimYaw(), (float)velocity.length() * 20.0F, unit.flightYaw(), unit.flightPitch(),
                                (int)unit.nativeClock(0.0F), unit.stage(), unit.departing(), (float)velocity.x, (float)velocity.y, (float)velocity.z);
                        }).toList();
                StreakNetwork.send(player, new SupportAudioPayload(level.dimension().location(), sources));
            }
        }
        // Forgets samples for units not seen in this pass.
        PREVIOUS.keySet().retainAll(alive);
    }
    /**
     * With no prior sample, the entity's own motion is used. On the same tick the stored velocity
     * is reused, which avoids dividing by zero. Otherwise displacement is averaged over elapsed
     * ticks: 6 blocks over 2 ticks gives 3 blocks/tick.
     */
    private static Vec3 velocity(TacticalUnitEntity unit, Sample previous, long now) {
        if (previous == null) return unit.getDeltaMovement();
        if (now <= previous.tick) return previous.velocity;
        return unit.position().subtract(previous.at).scale(1.0 / (now - previous.tick));
    }
    /**
     * Sends one player an immediate snapshot of their current level. It only seeds `PREVIOUS` for
     * new units, so the baseline `sendSnapshots` measures from is not moved.
     */
    public static void sendSnapshot(ServerPlayer player) {
        if (!player.isAlive()) return;
        ServerLevel level = player.serverLevel(); long now = level.getGameTime(); Vec3 listener = RemoteViewSubscriptions.origin(player);
        List<TacticalUnitEntity> units = new ArrayList<>(); Map<TacticalUnitEntity, Vec3> velocities = new IdentityHashMap<>();
        for (Entity entity : level.getAllEntities()) if (entity instanceof TacticalUnitEntity unit && unit.isAlive() && !unit.isRemoved()
                && unit.age >= unit.delay && (engine(unit.kind()) != null || AircraftFlight.visible(unit.kind()))) {
            var previous = PREVIOUS.get(unit);
            Vec3 velocity = velocity(unit, previous, now); units.add(unit); velocities.put(unit, velocity);
            if (previous == null) PREVIOUS.put(unit, new Sample(unit.position(), now, velocity));
        }
        List<SupportAudioPayload.Source> sources = units.stream()
                .filter(unit -> unit.position().distanceToSqr(listener) < Math.pow(radius(unit.kind()) + 64.0, 2.0))
                .sorted(Comparator.comparingDouble(unit -> unit.position().distanceToSqr(listener))).limit(128)
                .map(unit -> { Vec3 velocity = velocities.get(unit); return new SupportAudioPayload.Source(unit.getId(), unit.kind().ordinal(),
                        unit.getX(), unit.getY(), unit.getZ(), unit.aimYaw(), (float)velocity.length() * 20.0F, unit.flightYaw(), unit.flightPitch(),
                        (int)unit.nativeClock(0.0F), unit.stage(), unit.departing(), (float)velocity.x, (float)velocity.y, (float)velocity.z);
                }).toList();
        StreakNetwork.send(player, new SupportAudioPayload(level.dimension().location(), sources));
    }
    /**
     * True for the long-range one-shots that bypass vanilla playback: aircraft25 sounds in this
     * mod's namespace, positional arsenal, mortar and crash sounds, airstrike fire and the three
     * stealth sounds.
     */
    public static boolean distantOneShot(ResourceLocation id) { return id.getNamespace().equals("zalvinex") && id.getPath().startsWith("native.aircraft25.")
            || NativeArsenalLibrary.positionalSound(id) || StreakSounds.mortarOneShot(id) || AircraftCrashLibrary.positionalSound(id) || id.equals(StreakSounds.AIRSTRIKE_FIRE.get().getLocation())
            || id.equals(StreakSounds.STEALTH_APPROACH.get().getLocation()) || id.equals(StreakSounds.STEALTH_FLYBY.get().getLocation()) || id.equals(StreakSounds.STEALTH_LEAVE.get().getLocation()); }
    public static void broadcast(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        if (distantOneShot(sound.getLocation())) {
            // Range in blocks: positional arsenal sounds get 96 if the path contains "m134",
            // otherwise 512. Mortar sounds get 256, airstrike fire gets 640 and everything else
            // 512.
            float range = NativeArsenalLibrary.positionalSound(sound.getLocation()) ? sound.getLocation().getPath().contains("m134") ? 96 : 512
                    : StreakSounds.mortarOneShot(sound.getLocation()) ? 256.0F : sound == StreakSounds.AIRSTRIKE_FIRE.get() ? 640.0F : 512.0F;
            // Distance is measured from each player's view origin, so remote viewers hear sounds
            // near what they are watching.
            for (ServerPlayer receiver : level.players()) if (RemoteViewSubscriptions.origin(receiver).distanceToSqr(at) < range * range)
                StreakNetwork.send(receiver, new SupportSoundPayload(level.dimension().location(), sound.getLocation(), at.x, at.y, at.z, volume, pitch, range));
            return;
        }
        // Sounds that are not long-range one-shots go through normal world playback first.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
        double vanillaRange = sound.getRange(volume); double extraRange = 512.0;
        // One packet with one random seed is built and reused for every remote viewer.
        ClientboundSoundPacket packet = new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.PLAYERS, at.x, at.y, at.z, volume, pitch, level.random.nextLong());
        // Players viewing remotely hear it from their view origin when out of normal hearing range
        for (ServerPlayer receiver : level.players()) if (RemoteViewSubscriptions.active(receiver)
                && receiver.position().distanceToSqr(at) >= vanillaRange * vanillaRange
                && RemoteViewSubscriptions.origin(receiver).distanceToSqr(at) < extraRange * extraRange)
            receiver.connection.send(packet);
    }
}
