/*
 * Plays looping engine sounds for support units on the client, fed by two entry points that share
 * the static map of per-entity states, the tick clock and the remembered level. accept() turns
 * each audio snapshot into created, updated, restarted or fading states, and tick() advances the
 * clock, adds a camera-attached remote unit, retires states and starts loops for the rest. Each
 * EngineLoop reads its state on every sound tick to get its position and volume. Both entry points
 * call acceptWorld first, so states from a previous level are stopped before anything else runs.
 */
package net.zalvinex.audio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.universal.AircraftCrashLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side engine loops for support units, positioned from server audio snapshots and
 * interpolated between them; sources missing from a snapshot fade out.
 */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class TacticalEngineSounds {
    /**
     * Keyed by entity id. The clock counts client ticks since the last level change and does not
     * advance while paused.
     */
    private static final Map<Integer, SourceState> SOURCES = new HashMap<>();
    private static ClientLevel previousLevel;
    private static int clock;

    private TacticalEngineSounds() {
    }

    public static void accept(SupportAudioPayload payload) {
        Minecraft client = Minecraft.getInstance();
        acceptWorld(client);
        if (client.level == null || client.player == null
                || !client.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        Set<Integer> active = new HashSet<>();
        TacticalUnitEntity.Kind[] kinds = TacticalUnitEntity.Kind.values();
        for (SupportAudioPayload.Source source : payload.sources()) {
            // Malformed entries are skipped without being marked active, so an existing state for
            // that id starts fading below instead of updating.
            if (source.kind() < 0 || source.kind() >= kinds.length || !Double.isFinite(source.x())
                    || !Double.isFinite(source.y()) || !Double.isFinite(source.z())
                    || !Float.isFinite(source.aimYaw()) || !Float.isFinite(source.speed())) {
                continue;
            }
            // Here the loop is stopped at once rather than faded, and the id is not marked active.
            if (AircraftCrashLibrary.stage(source.stage())) {
                SourceState crashing = SOURCES.remove(source.entityId());
                if (crashing != null) {
                    crashing.finish(client);
                }
                continue;
            }
            TacticalUnitEntity.Kind kind = kinds[source.kind()];
            SoundEvent engine = SupportAudio.engine(kind);
            if (engine == null) {
                continue;
            }
            active.add(source.entityId());
            SourceState state = SOURCES.get(source.entityId());
            // An entity id reused by a different kind gets its old loop stopped and a fresh state.
            if (state != null && state.kind != kind) {
                state.finish(client);
                SOURCES.remove(source.entityId());
                state = null;
            }
            if (state == null) {
                state = new SourceState(source, kind);
                SOURCES.put(source.entityId(), state);
            } else {
                // Interpolation restarts from wherever the sound currently is, so a new sample
                // never makes it jump.
                state.update(source);
            }
            state.lastSeen = clock;
            // A source that reappears cancels any fade already in progress.
            state.endingAt = -1;
        }
        for (SourceState state : SOURCES.values()) {
            // The check on endingAt keeps a fade's start time from being pushed back by later
            // snapshots.
            if (!active.contains(state.id) && state.endingAt < 0) {
                state.endingAt = clock;
            }
        }
    }

    private static void acceptWorld(Minecraft client) {
        // The reset happens whenever the level object changes, and on every call while there is no
        // player.
        if (client.level == previousLevel && client.player != null) {
            return;
        }
        for (SourceState state : SOURCES.values()) {
            state.finish(client);
        }
        SOURCES.clear();
        previousLevel = client.level;
        // Clock values from the old level are meaningless against the new states, so counting
        // restarts.
        clock = 0;
    }

    /**
     * Also tracks a remotely controlled bomb drone or cruise missile that the camera is attached to.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        acceptWorld(client);
        if (client.level == null || client.player == null || client.isPaused()) {
            return;
        }
        clock++;
        if (TacticalClient.remote() && client.getCameraEntity() instanceof TacticalUnitEntity unit
                && unit.isAlive() && !unit.isRemoved()
                && (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE || unit.kind() == TacticalUnitEntity.Kind.CRUISE)
                && SupportAudio.engine(unit.kind()) != null) {
            // This only creates the state. lastSeen is refreshed only by snapshots, so the 40-tick
            // timeout below still applies to this unit.
            SOURCES.computeIfAbsent(unit.getId(), id -> new SourceState(unit));
        }
        SOURCES.values().removeIf(state -> {
            TacticalUnitEntity unit = state.tracked();
            if (unit != null && unit.crashing()) {
                state.finish(client);
                return true;
            }
            SoundEvent engine = SupportAudio.engine(state.kind);
            if (engine == null) {
                state.finish(client);
                return true;
            }
            // After more than 40 ticks with no snapshot, the fade starts.
            if (clock - state.lastSeen > 40 && state.endingAt < 0) {
                state.endingAt = clock;
            }
            // The fade lasts 20 ticks, matching the volume ramp in EngineLoop. Ten ticks in, that
            // factor is 0.5.
            if (state.endingAt >= 0 && clock - state.endingAt >= 20) {
                state.finish(client);
                return true;
            }
            // Within the first 40 ticks the sound manager is given time to start the loop. After
            // that, a loop it no longer reports as active is dropped, and the next block replaces
            // it in the same tick unless the state is fading.
            if (state.loop != null && (state.loop.isStopped()
                    || clock - state.loop.startedAt > 40 && !client.getSoundManager().isActive(state.loop))) {
                state.finish(client);
            }
            if (state.loop == null && state.endingAt < 0) {
                state.loop = new EngineLoop(state, engine);
                client.getSoundManager().play(state.loop);
            }
            return false;
        });
    }

    /**
     * from and to are the interpolation endpoints, and sampledAt is when that interpolation began.
     * lastSeen is the tick of the last snapshot, and an endingAt of -1 means the state is not
     * fading.
     */
    private static final class SourceState {
        final int id;
        final TacticalUnitEntity.Kind kind;
        Vec3 from;
        Vec3 to;
        float aimFrom;
        float aimTo;
        float speed;
        int sampledAt;
        int lastSeen;
        int endingAt = -1;
        EngineLoop loop;

        SourceState(SupportAudioPayload.Source source, TacticalUnitEntity.Kind kind) {
            this.id = source.entityId();
            this.kind = kind;
            this.from = this.to = new Vec3(source.x(), source.y(), source.z());
            this.aimFrom = this.aimTo = source.aimYaw();
            this.speed = source.speed();
            this.sampledAt = this.lastSeen = clock;
        }

        SourceState(TacticalUnitEntity unit) {
            this.id = unit.getId();
            this.kind = unit.kind();
            this.from = this.to = unit.position();
            this.aimFrom = this.aimTo = unit.aimYaw();
            // Per-tick movement length is scaled by 20 to give a per-second speed.
            this.speed = (float) unit.getDeltaMovement().length() * 20.0F;
            this.sampledAt = this.lastSeen = clock;
        }

        void update(SupportAudioPayload.Source source) {
            from = position();
            aimFrom = aim();
            to = new Vec3(source.x(), source.y(), source.z());
            aimTo = source.aimYaw();
            speed = source.speed();
            sampledAt = clock;
        }

        /**
         * Moves from 0 to 1 over the 10 ticks after a sample. Five ticks after one, it returns
         * 0.5.
         */
        float progress() {
            return Mth.clamp((clock - sampledAt) / 10.0F, 0.0F, 1.0F);
        }

        TacticalUnitEntity tracked() {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return null;
            }
            Entity entity = level.getEntity(id);
            // A live entity of the same kind is preferred. Otherwise null is returned and callers
            // fall back to interpolating snapshots.
            return entity instanceof TacticalUnitEntity unit && unit.kind() == kind && unit.isAlive()
                    && !unit.isRemoved() ? unit : null;
        }

        Vec3 position() {
            TacticalUnitEntity unit = tracked();
            return unit != null ? unit.position() : from.lerp(to, progress());
        }

        float aim() {
            TacticalUnitEntity unit = tracked();
            return unit != null ? unit.aimYaw()
                    : aimFrom + Mth.wrapDegrees(aimTo - aimFrom) * progress();
        }

        /**
         * Calling this again is harmless, because loop is cleared after the first stop.
         */
        void finish(Minecraft client) {
            if (loop != null) {
                loop.finish();
                client.getSoundManager().stop(loop);
                loop = null;
            }
        }
    }

    private static final class EngineLoop extends AbstractTickableSoundInstance {
        private final SourceState state;
        final int startedAt;
        private float previousAim;
        private float mechanical;

        EngineLoop(SourceState state, net.minecraft.sounds.SoundEvent sound) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.state = state;
            this.startedAt = clock;
            looping = true;
            delay = 0;
            pitch = 1.0F;
            relative = false;
            // No built-in attenuation is applied, because updateSound derives the volume from
            // camera distance itself.
            attenuation = SoundInstance.Attenuation.NONE;
            // The base level is 0 for a sentry, 0.65 for a bomb drone and 0.55 for any other kind.
            // Only sentries and wheelsons adjust it later.
            mechanical = state.kind == TacticalUnitEntity.Kind.SENTRY ? 0.0F
                    : state.kind == TacticalUnitEntity.Kind.BOMB_DRONE ? 0.65F : 0.55F;
            previousAim = state.aim();
            // Position and volume are set before the sound manager first plays the instance.
            updateSound();
        }

        void finish() {
            stop();
        }

        @Override
        public boolean canStartSilent() {
            // This lets the loop start at zero volume, as a sentry's does, instead of being
            // rejected.
            return true;
        }

        @Override
        public boolean canPlaySound() {
            // An instance created before a level change reports itself unplayable.
            return !isStopped() && Minecraft.getInstance().level == previousLevel;
        }

        private void updateSound() {
            Minecraft client = Minecraft.getInstance();
            Vec3 position = state.position();
            x = position.x;
            y = position.y;
            z = position.z;
            float aim = state.aim();
            if (state.kind == TacticalUnitEntity.Kind.SENTRY) {
                // A yaw change of more than 0.15 degrees since the last update targets 0.24,
                // otherwise 0. Each update moves 40% of the way toward that target.
                float rotation = Math.abs(Mth.wrapDegrees(aim - previousAim));
                mechanical = Mth.lerp(0.40F, mechanical, rotation > 0.15F ? 0.24F : 0.0F);
            } else if (state.kind == TacticalUnitEntity.Kind.WHEELSON) {
                // Speed is clamped to 0..7 and scaled to 0..1. At speed 3.5, motion is 0.5 and the
                // target is 0.22 + 0.175 = 0.395, approached 15% per update.
                float motion = Math.min(1.0F, Math.max(0.0F, state.speed) / 7.0F);
                mechanical = Mth.lerp(0.15F, mechanical, 0.22F + motion * 0.35F);
            }
            previousAim = aim;
            double radius = SupportAudio.radius(state.kind);
            double distance = client.gameRenderer.getMainCamera().getPosition().distanceTo(position);
            float ended = state.endingAt < 0 ? 1.0F
                    : Mth.clamp(1.0F - (clock - state.endingAt) / 20.0F, 0.0F, 1.0F);
            // Falloff is linear up to the radius and then squared. At a radius of 64 and a
            // distance of 32 the factor is 0.5, which becomes 0.25 in the volume.
            float attenuation = (float) Math.max(0.0, 1.0 - distance / radius);
            volume = mechanical * attenuation * attenuation * ended;
        }

        @Override
        public void tick() {
            Minecraft client = Minecraft.getInstance();
            if (client.level != previousLevel || client.player == null) {
                stop();
                return;
            }
            // While paused, position and volume keep their last values.
            if (!client.isPaused()) {
                updateSound();
            }
        }
    }
}
