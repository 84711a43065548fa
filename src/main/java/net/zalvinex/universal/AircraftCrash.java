/*
 * Runs a scripted, server-side crash for a destroyed aircraft unit. begin picks a crash variant
 * from the unit's kind and the damage cause, stores a State on the unit, freezes its physics,
 * plays the radio and voice lines, notifies a controlling pilot and starts the opening effects.
 * tick then advances that State once per server tick: the gunship drifts, and every other variant
 * flies toward a goal point found by findGoal, with effects fired at fixed ticks. Once it
 * collides, reaches the goal or runs out of time, finish runs, and after a short wait the unit is
 * discarded. save and load persist the State under "AircraftCrash" so a crash in progress survives
 * a reload; invalid data discards the unit.
 */
package net.zalvinex.universal;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StrikeRadioReports;
import net.zalvinex.audio.SupportSoundPayload;
import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AircraftCrash {
    private AircraftCrash() {
    }

    /**
     * Returns true if a crash is already running or has just started. Returns false, with the unit
     * left unchanged, when it is not on a server level, cannot be destroyed, or its kind has no
     * crash variant.
     */
    public static boolean begin(TacticalUnitEntity unit, DamageSource cause) {
        // A unit that is already crashing reports success at once, so further damage never
        // restarts or re-picks the crash.
        if (unit.crashing()) {
            return true;
        }
        if (!(unit.level() instanceof ServerLevel level) || !unit.canBeDestroyed()) {
            return false;
        }
        // For a chopper, explosion damage or a hit whose direct source is a rocket unit picks the
        // missile variant, and any other cause picks the bullet variant. Kinds not listed give -1
        // and are rejected below.
        int variant = switch (unit.kind()) {
            case GUNSHIP -> AircraftCrashLibrary.GUNSHIP;
            case CHOPPER -> cause.is(DamageTypeTags.IS_EXPLOSION)
                    || cause.getDirectEntity() instanceof TacticalUnitEntity shot && shot.kind() == TacticalUnitEntity.Kind.ROCKET
                    ? AircraftCrashLibrary.APACHE_MISSILE : AircraftCrashLibrary.APACHE_BULLET;
            case VTOL -> AircraftCrashLibrary.VTOL;
            case OVERWATCH -> AircraftCrashLibrary.ESCORT;
            default -> -1;
        };
        if (variant < 0) {
            return false;
        }
        if (variant == AircraftCrashLibrary.VTOL) {
            unit.cancelVtolSuccessor();
        }
        Vec3 origin = unit.position();
        // The gunship crashes where it is and moves by drift rather than toward a goal, so only
        // the other variants search for a descending goal.
        Vec3 goal = variant == AircraftCrashLibrary.GUNSHIP ? origin : findGoal(unit, variant);
        unit.crash = new State(origin, goal, unit.flightYaw(), unit.flightPitch());
        if (variant == AircraftCrashLibrary.GUNSHIP) {
            // getPosition(0.0F) is the interpolation start, so this is the movement made over the
            // last tick. It is kept when it is non-zero and shorter than 4 blocks (squared length
            // 16). Otherwise the heading is scaled by gunship speed divided by 20, capped at 1.5;
            // a speed of 40, for example, gives 2.0, which is capped to 1.5 per tick.
            Vec3 inherited = origin.subtract(unit.getPosition(0.0F));
            unit.crash.drift = inherited.lengthSqr() > 1.0E-6 && inherited.lengthSqr() < 16.0
                    ? inherited
                    : Vec3.directionFromRotation(unit.flightPitch(), unit.flightYaw())
                            .scale(Math.min(1.5, GunshipFlight.speed() / 20.0));
        }
        unit.beginCrash(variant);
        // Health 1 keeps the unit alive for the rest of the crash, and with gravity and physics
        // off only move() changes its position.
        unit.setHealth(1.0F);
        unit.setNoGravity(true);
        unit.noPhysics = true;
        unit.setDeltaMovement(Vec3.ZERO);
        StrikeRadioReports.destroyed(unit);
        if (unit.radioStrike == null) {
            NativeAudio.voice(unit.owner(), NativeAudio.reward(unit), "destroyed");
        }
        // A controlled gunship releases control at once. Other variants keep the pilot attached
        // until finish releases control. A live pilot in the same level is sent the crash start,
        // with the gunship outro length or the pilot animation's end tick as its duration.
        if (TacticalRuntime.controlled(unit)) {
            ServerPlayer pilot = unit.owner();
            if (variant == AircraftCrashLibrary.GUNSHIP) {
                TacticalRuntime.releaseDestroyedControl(unit, false);
            }
            if (pilot != null && pilot.isAlive() && pilot.serverLevel() == level) {
                int duration = variant == AircraftCrashLibrary.GUNSHIP
                        ? AircraftCrashLibrary.GUNSHIP_OUTRO : AircraftCrashLibrary.pilotEnd(variant);
                StreakNetwork.send(pilot, new AircraftCrashPayload(level.dimension().location(),
                        unit.getId(), variant, origin.x, origin.y, origin.z,
                        unit.flightYaw(), unit.flightPitch(), duration));
            }
        }
        // The gunship gets no opening effects here; its blast comes from tick when the airburst
        // tick is reached.
        if (variant == AircraftCrashLibrary.GUNSHIP) {
            return true;
        }
        if (variant == AircraftCrashLibrary.VTOL) {
            sound(unit, "vtol_crash", 0.85F);
        } else if (variant == AircraftCrashLibrary.ESCORT) {
            fx(unit, "72e5231b177e04a7", unit.position(), 3.0F);
            sound(unit, "apache_heavy", 0.85F);
        } else {
            fx(unit, "5dccca5f51ffb014", unit.position(), 3.0F);
            fx(unit, "68f6c2ceba8cba08", unit.position(), 2.0F);
            sound(unit, "apache_heavy", 0.65F);
        }
        return true;
    }

    public static void tick(TacticalUnitEntity unit) {
        // A unit that reaches tick without a server level or a State cannot be animated, so it is
        // removed at once.
        if (!(unit.level() instanceof ServerLevel level) || unit.crash == null) {
            unit.discard();
            return;
        }
        State state = unit.crash;
        state.ticks++;
        unit.age++;
        unit.crashClock(state.ticks);
        // The chunk at the current position is kept loaded before any movement; move() separately
        // keeps the target position loaded.
        TacticalRuntime.keepLoaded(unit, unit.position());
        // finish adds 100 to the stage (101 becomes 201), and variant() maps it back, so the same
        // variant code is used before and after the crash finishes.
        int variant = AircraftCrashLibrary.variant(unit.stage());
        // The finished phase only waits. The gunship sends a 0.25 shake to players within 512
        // blocks at tick 187 and is removed at tick 260, counted from the start of the crash.
        // Other variants are removed 7 ticks after finishedAt. For example, a gunship that bursts
        // at tick 60 still lives until tick 260.
        if (state.finishedAt >= 0) {
            if (variant == AircraftCrashLibrary.GUNSHIP && state.ticks == AircraftCrashLibrary.GUNSHIP_SHAKE) {
                sound(unit, "gunship_shake", 0.7F);
                for (ServerPlayer nearby : level.players()) {
                    if (RemoteViewSubscriptions.origin(nearby).distanceToSqr(unit.position()) < 512.0 * 512.0) {
                        StreakNetwork.send(nearby, new StreakImpactPayload(0.25F));
                    }
                }
            }
            if (variant == AircraftCrashLibrary.GUNSHIP ? state.ticks >= AircraftCrashLibrary.GUNSHIP_DELETE : state.ticks - state.finishedAt >= 7) {
                unit.discard();
            }
            return;
        }
        // Before the airburst tick, the gunship moves by its fixed drift unless a collision has
        // set impact, and it holds the yaw and pitch it had when the crash began. At the airburst
        // it sets finishedAt and its stage directly, so finish and its control release never run
        // for the gunship.
        if (variant == AircraftCrashLibrary.GUNSHIP) {
            if (state.ticks < AircraftCrashLibrary.GUNSHIP_AIRBURST) {
                if (!state.impact) {
                    move(unit, unit.position().add(state.drift));
                }
                unit.flightOrientation(state.yaw, state.pitch);
            } else {
                fx(unit, "66417eeab994f07a", unit.position(), 12.0F);
                explosionFallback(unit);
                sound(unit, "gunship_air", 1.0F);
                sound(unit, "gunship_low", 0.65F);
                sound(unit, "gunship_whine", 0.65F);
                state.finishedAt = state.ticks;
                unit.stage(AircraftCrashLibrary.GUNSHIP + 100);
            }
            return;
        }
        // This is the most ticks the flight may last: 100 for VTOL, 60 for the escort, and for the
        // chopper variants the pilot animation's end tick, capped at 100.
        int cap = variant == AircraftCrashLibrary.VTOL ? 100
                : variant == AircraftCrashLibrary.ESCORT ? 60
                : Math.min(100, AircraftCrashLibrary.pilotEnd(variant));
        // Each tick moves at most limit blocks toward the goal. Once the goal is closer than that,
        // the step lands exactly on it. With an offset of length 3, for example, a non-VTOL unit
        // moves 1.05 blocks.
        Vec3 offset = state.goal.subtract(unit.position());
        double limit = variant == AircraftCrashLibrary.VTOL ? 0.65 : 1.05;
        Vec3 velocity = offset.lengthSqr() < limit * limit ? offset : offset.normalize().scale(limit);
        move(unit, unit.position().add(velocity));
        // Yaw spins from the crash-start yaw by spin degrees per tick, while pitch rises 0.5
        // degrees per tick and holds at 10 from tick 20.
        float spin = variant == AircraftCrashLibrary.VTOL ? 3.75F : 7.5F;
        unit.flightOrientation(state.yaw + state.ticks * spin, Math.min(10.0F, state.ticks * 0.5F));

        // The VTOL canopy breaks off once three quarters of the squared distance to the goal is covered.
        if (variant == AircraftCrashLibrary.VTOL && !state.canopy
                && unit.position().distanceToSqr(state.goal) <= state.start.distanceToSqr(state.goal) * 0.25) {
            // The canopy flag makes this break happen once, and save and load carry it so the
            // canopy stays broken after a reload.
            state.canopy = true;
            unit.crashCanopy(true);
            fx(unit, "1ca4755f343f089c", unit.position(), 5.0F);
        }
        // The chopper pilot effects are placed at joints of the pilot animation pose sampled at
        // this tick: the missile variant fires at tick 1, and the bullet variant fires at tick 2
        // and again at tick 7.
        if ((variant == AircraftCrashLibrary.APACHE_MISSILE && state.ticks == 1)
                || (variant == AircraftCrashLibrary.APACHE_BULLET && state.ticks == 2)) {
            fx(unit, variant == AircraftCrashLibrary.APACHE_MISSILE ? "6bdb07079ccc97da" : "3ccb9814ee9a58c2",
                    AircraftCrashLibrary.pilotTag(unit, "tag_origin", state.ticks), 0.6F);
            if (variant == AircraftCrashLibrary.APACHE_BULLET) {
                fx(unit, "0900d8d4ae6924ad", AircraftCrashLibrary.pilotTag(unit, "j_shoulder_ri", state.ticks), 0.5F);
                fx(unit, "288763a94107b6c0", AircraftCrashLibrary.pilotTag(unit, "j_clavicle_ri", state.ticks), 0.5F);
            }
        }
        if (variant == AircraftCrashLibrary.APACHE_BULLET && state.ticks == 7) {
            fx(unit, "288763a94107b6c0", AircraftCrashLibrary.pilotTag(unit, "j_elbow_ri", state.ticks), 0.4F);
        }
        // A trail effect is emitted every 10th tick for every flying variant.
        if (state.ticks % 10 == 0) {
            fx(unit, variant == AircraftCrashLibrary.VTOL ? "276e6fc4d011c5d8"
                    : variant == AircraftCrashLibrary.ESCORT ? "72e5231b177e04a7" : "68f6c2ceba8cba08", unit.position(), 2.0F);
        }
        // The flight ends on a collision, within 2.54 blocks of the goal (6.4516 is 2.54 squared)
        // or at the cap. The distance is the offset measured before this tick's move. When
        // findGoal falls back to the unit's own position, the offset is zero and the crash
        // finishes on its first tick.
        if (state.impact || offset.lengthSqr() < 6.4516 || state.ticks >= cap) {
            finish(unit);
        }
    }

    /**
     * Clamps the target height to between 2 above the minimum and 4 below the maximum build
     * height, then ray-clips block colliders and any fluid from the current position. On a hit,
     * the unit stops 0.5 above the hit point and impact is set, which ends the flight on the
     * caller's next check. The delta movement is set to the step actually taken.
     */
    private static void move(TacticalUnitEntity unit, Vec3 requested) {
        ServerLevel level = (ServerLevel) unit.level();
        State state = unit.crash;
        Vec3 next = new Vec3(requested.x,
                Math.clamp(requested.y, level.getMinBuildHeight() + 2, level.getMaxBuildHeight() - 4),
                requested.z);
        TacticalRuntime.keepLoaded(unit, next);
        BlockHitResult hit = level.clip(new ClipContext(unit.position(), next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, unit));
        if (hit.getType() != HitResult.Type.MISS) {
            next = hit.getLocation().add(0.0, 0.5, 0.0);
            state.impact = true;
            if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
                fx(unit, "478e1c7edb43ed90", next, 12.0F);
            }
        }
        Vec3 delta = next.subtract(unit.position());
        unit.flight(next);
        unit.setDeltaMovement(delta);
    }

    // Picks the first of eight horizontal directions whose descending path is loaded and unobstructed.
    private static Vec3 findGoal(TacticalUnitEntity unit, int variant) {
        // Chopper variants look half as far out (31.75 blocks) as VTOL and escort (63.5), and
        // every candidate sits 25.4 blocks below the unit. The four straight directions are tried
        // before the four diagonals; scaling the diagonals by 0.707 keeps their length near 1.
        // Each path is checked at 9 evenly spaced points for loaded chunks before it is
        // ray-clipped. If no direction passes, the current position is returned.
        double span = variant == AircraftCrashLibrary.APACHE_MISSILE || variant == AircraftCrashLibrary.APACHE_BULLET
                ? 31.75 : 63.5;
        Vec3 forward = Vec3.directionFromRotation(0.0F, unit.flightYaw());
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        for (Vec3 side : new Vec3[] {forward, forward.scale(-1.0), right, right.scale(-1.0),
                forward.add(right).scale(0.707), forward.subtract(right).scale(0.707),
                right.subtract(forward).scale(0.707), forward.scale(-1.0).subtract(right).scale(0.707)}) {
            Vec3 candidate = unit.position().add(side.scale(span)).add(0.0, -25.4, 0.0);
            boolean loaded = true;
            for (int i = 0; i <= 8; i++) {
                if (!unit.level().hasChunkAt(BlockPos.containing(unit.position().lerp(candidate, i / 8.0)))) {
                    loaded = false;
                    break;
                }
            }
            if (loaded && unit.level().clip(new ClipContext(unit.position(), candidate,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, unit)).getType() == HitResult.Type.MISS) {
                return candidate;
            }
        }
        return unit.position();
    }

    /**
     * The finishedAt guard makes finish run only once. VTOL and escort are the wide variants: they
     * get a 14-scale blast instead of 8, and a shake sent to live players within 160 blocks that
     * fades linearly from 1.65. At 80 blocks, for example, the shake is 0.825. The chopper
     * variants pick the ground or air sound from impact. Control is then released and the stage
     * raised by 100.
     */
    private static void finish(TacticalUnitEntity unit) {
        State state = unit.crash;
        if (state.finishedAt >= 0) {
            return;
        }
        state.finishedAt = state.ticks;
        int variant = AircraftCrashLibrary.variant(unit.stage());
        boolean wide = variant == AircraftCrashLibrary.VTOL || variant == AircraftCrashLibrary.ESCORT;
        fx(unit, variant == AircraftCrashLibrary.VTOL ? "13ffee139ea96474"
                : variant == AircraftCrashLibrary.ESCORT ? "19e82a440e9fe95d" : "1ffaacab51081351",
                unit.position(), wide ? 14.0F : 8.0F);
        explosionFallback(unit);
        if (variant == AircraftCrashLibrary.ESCORT) {
            sound(unit, "escort_explode", 1.5F);
        }
        if (variant == AircraftCrashLibrary.VTOL) {
            sound(unit, "gunship_air", 1.4F);
        }
        if (wide) {
            sound(unit, "gunship_low", 0.85F);
            for (ServerPlayer player : ((ServerLevel) unit.level()).players()) {
                double distance = RemoteViewSubscriptions.origin(player).distanceTo(unit.position());
                if (player.isAlive() && distance < 160.0) {
                    StreakNetwork.send(player,
                            new StreakImpactPayload((float) (1.65 * (1.0 - distance / 160.0))));
                }
            }
        }
        if (variant != AircraftCrashLibrary.VTOL && variant != AircraftCrashLibrary.ESCORT) {
            sound(unit, state.impact ? "apache_ground" : "apache_air", 1.0F);
            fx(unit, "68f6c2ceba8cba08", unit.position(), 6.0F);
        }
        TacticalRuntime.releaseDestroyedControl(unit, true);
        unit.stage(variant + 100);
    }

    /**
     * Effect assets are sent under a "crash_" prefix at the given position and scale.
     */
    private static void fx(TacticalUnitEntity unit, String asset, Vec3 position, float scale) {
        NativeFxDelivery.emit((ServerLevel) unit.level(), "crash_" + asset, position, scale);
    }

    /**
     * Sends the built-in explosion emitter particle to each live player whose view origin is
     * within 512 blocks, with the long-distance flag set.
     */
    private static void explosionFallback(TacticalUnitEntity unit) {
        ServerLevel level = (ServerLevel) unit.level();
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && RemoteViewSubscriptions.origin(player).distanceToSqr(unit.position()) < 512.0 * 512.0) {
                level.sendParticles(player, ParticleTypes.EXPLOSION_EMITTER, true,
                        unit.getX(), unit.getY(), unit.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * A random int picks one entry from the role's list of sounds, and a role with no entries
     * plays nothing. Each live player within 512 blocks of their view origin is sent the sound at
     * the given volume, pitch 1 and range 512.
     */
    private static void sound(TacticalUnitEntity unit, String role, float volume) {
        SoundEvent event = AircraftCrashLibrary.sound(role, unit.getRandom().nextInt());
        if (event == null) {
            return;
        }
        for (ServerPlayer player : ((ServerLevel) unit.level()).players()) {
            if (player.isAlive() && RemoteViewSubscriptions.origin(player).distanceToSqr(unit.position()) < 512.0 * 512.0) {
                StreakNetwork.send(player, new SupportSoundPayload(unit.level().dimension().location(), event.getLocation(),
                        unit.getX(), unit.getY(), unit.getZ(), volume, 1.0F, 512.0F));
            }
        }
    }

    /**
     * Nothing is written for a unit that is not crashing. The vectors are stored as components 0,
     * 1 and 2, meaning x, y and z, which load reads back in the same order.
     */
    public static void save(TacticalUnitEntity unit, CompoundTag tag) {
        State state = unit.crash;
        if (state == null) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putInt("Format", 1);
        root.putInt("Ticks", state.ticks);
        root.putInt("FinishedAt", state.finishedAt);
        root.putBoolean("Impact", state.impact);
        root.putBoolean("Canopy", state.canopy);
        root.putFloat("Yaw", state.yaw);
        root.putFloat("Pitch", state.pitch);
        for (int i = 0; i < 3; i++) {
            root.putDouble("Start" + i, i == 0 ? state.start.x : i == 1 ? state.start.y : state.start.z);
            root.putDouble("Goal" + i, i == 0 ? state.goal.x : i == 1 ? state.goal.y : state.goal.z);
            root.putDouble("Drift" + i, i == 0 ? state.drift.x : i == 1 ? state.drift.y : state.drift.z);
        }
        tag.put("AircraftCrash", root);
    }

    /**
     * A unit that reports crashing but has no saved State is discarded. The checks reject a format
     * other than 1, non-finite vectors or angles, ticks outside 0 to 260, a finishedAt outside -1
     * to ticks, and drift longer than 4 blocks. Because lengthSqr is checked, any NaN or infinite
     * component fails, and so does one large enough to overflow when squared.
     */
    public static void load(TacticalUnitEntity unit, CompoundTag tag) {
        if (!unit.crashing()) {
            return;
        }
        if (!tag.contains("AircraftCrash")) {
            unit.discard();
            return;
        }
        CompoundTag root = tag.getCompound("AircraftCrash");
        State state = new State(new Vec3(root.getDouble("Start0"), root.getDouble("Start1"), root.getDouble("Start2")),
                new Vec3(root.getDouble("Goal0"), root.getDouble("Goal1"), root.getDouble("Goal2")),
                root.getFloat("Yaw"), root.getFloat("Pitch"));
        if (root.getInt("Format") != 1 || !Double.isFinite(state.start.lengthSqr()) || !Double.isFinite(state.goal.lengthSqr())
                || !Float.isFinite(state.yaw) || !Float.isFinite(state.pitch)) {
            unit.discard();
            return;
        }
        state.ticks = root.getInt("Ticks");
        state.finishedAt = root.getInt("FinishedAt");
        int maximum = AircraftCrashLibrary.GUNSHIP_DELETE;
        if (state.ticks < 0 || state.ticks > maximum || state.finishedAt < -1 || state.finishedAt > state.ticks) {
            unit.discard();
            return;
        }
        state.drift = new Vec3(root.getDouble("Drift0"), root.getDouble("Drift1"), root.getDouble("Drift2"));
        if (!Double.isFinite(state.drift.lengthSqr()) || state.drift.lengthSqr() > 16.0) {
            unit.discard();
            return;
        }
        state.impact = root.getBoolean("Impact");
        state.canopy = root.getBoolean("Canopy");
        unit.crash = state;
        unit.crashCanopy(state.canopy);
        // Restores the same health, gravity and physics settings that begin applies, so a reloaded
        // crash behaves the same as a live one.
        unit.crashClock(state.ticks);
        unit.setNoGravity(true);
        unit.noPhysics = true;
        unit.setHealth(1.0F);
    }

    /**
     * ticks counts from 1 on the first crash tick, and finishedAt stays -1 until the crash
     * finishes. Only the gunship uses drift. Yaw and pitch are captured when the crash begins, and
     * impact is set by move() on a collision.
     */
    public static final class State {
        int ticks;
        int finishedAt = -1;
        Vec3 start;
        Vec3 goal;
        Vec3 drift = Vec3.ZERO;
        float yaw;
        float pitch;
        boolean impact;
        boolean canopy;

        State(Vec3 start, Vec3 goal, float yaw, float pitch) {
            this.start = start;
            this.goal = goal;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
}
