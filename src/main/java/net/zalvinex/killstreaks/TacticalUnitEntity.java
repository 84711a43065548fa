/*
 * Models the killstreak units (aircraft, missiles, turrets, mines, crates, bombs, rockets and
 * smoke markers) as one mob class whose behaviour is picked by a synced Kind ordinal. Spawning
 * code fills public fields such as center, heading, delay, cargo, lifetime and flightLift, sets
 * the kind, then calls initializeFlight to place the unit on its path. Each server tick then
 * applies the jam and launch holds, ages the unit, checks owner and lifetime, handles departure,
 * and switches on kind to move it through flight or plannedFlight, fire, spawn child units or
 * detonate. Synced data carries stage, aim, flight pose, animation clock, departure and canopy
 * state to clients, which only keep the previous poses for interpolation. Save and load persist
 * the fields and rebuild stage, pose and clock for the loaded kind.
 */
package net.zalvinex.killstreaks;

import java.util.Optional;
import java.util.UUID;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.audio.StrikeRadioReports;
import net.zalvinex.universal.AircraftAirspace;
import net.zalvinex.universal.AircraftBounds;
import net.zalvinex.universal.AircraftCrash;
import net.zalvinex.universal.AircraftCrashLibrary;
import net.zalvinex.universal.AircraftFireEffects;
import net.zalvinex.universal.AircraftFlight;
import net.zalvinex.universal.FriendlyPlayers;
import net.zalvinex.universal.KillstreakService;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.NativeFxDelivery;
import net.zalvinex.universal.ResearchCatalog;
import net.zalvinex.universal.ResearchCombat;
import net.zalvinex.universal.ResearchEffects;
import net.zalvinex.universal.ResearchMask;
import net.zalvinex.universal.ResearchOrdnance;
import net.zalvinex.universal.ResearchSystem;
import net.zalvinex.universal.StreakAirspace;
import net.zalvinex.universal.StreakCombat;
import net.zalvinex.universal.StreakTimings;
import net.zalvinex.universal.TacticalRuntime;
import net.zalvinex.universal.TracerDelivery;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TacticalUnitEntity extends PathfinderMob {
    /**
     * Altitude above center for the UAV approach and orbit. The counter and advanced variants
     * below use their own values, and flightLift is added on top through airPosition.
     */
    public static final double UAV_HEIGHT = 120.0;
    public static final double COUNTER_UAV_HEIGHT = 100.0;
    public static final double ADVANCED_UAV_HEIGHT = 160.0;
    /** Radius over which SAE bomblets are spread. */
    public static final double SAE_CLUSTER_RADIUS = 7.5;
    /** Blast radius and damage of a single SAE bomblet. */
    public static final float SAE_BLAST_RADIUS = 9.0F, SAE_BLAST_DAMAGE = 240.0F;

    /**
     * The ordinal is stored in the synced KIND int and in the UnitKind save tag. Reordering or
     * inserting constants therefore changes which kind saved units and clients resolve to. kind()
     * clamps an out-of-range ordinal to the first or last constant.
     */
    public enum Kind {
        UAV,
        COUNTER_UAV,
        ADVANCED_UAV,
        BOMB_DRONE,
        CRUISE,
        PRECISION,
        SAE,
        /**
         * Runs as two entities: a strike pass that fires rockets, and a successor spawned with
         * cargo "vtol_patrol" that flies the second leg and fires automatically.
         */
        VTOL,
        OVERWATCH,
        STEALTH,
        CHOPPER,
        GUNSHIP,
        DELIVERY,
        SENTRY,
        WHEELSON,
        /**
         * Thrown package that plants on contact and then spawns four MINE children.
         */
        CLUSTER,
        MINE,
        CRATE,
        JUGG_CRATE,
        /**
         * Shared by several payloads told apart by cargo: mortar, stealth, vtol, sae_parent and
         * sae_bomblet.
         */
        BOMB,
        ROCKET,
        /**
         * Thrown marker that lands, smokes, and calls in an airdrop for the reward named in cargo.
         */
        SMOKE_MARKER
    }

    /**
     * Synced so that clients compute the same dimensions. onSyncedDataUpdated refreshes them
     * whenever this value arrives.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.INT);
    /**
     * A kind-specific state number visible to clients. Examples are crash phases
     * (AircraftCrashLibrary.stage), crate opening percent 0–100, cluster 10 plus mines released,
     * mine 0/1/2, and -12 for a hidden VTOL successor. Some kinds hold a negative value while
     * waiting or falling.
     */
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.INT);
    /**
     * Turret aim in degrees. Clients interpolate from previousAimYaw and previousAimPitch.
     */
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Countdown rather than a flag: noteShot sets it to 6 and each server tick lowers it by one,
     * so firing() stays true for six ticks after the last shot.
     */
    private static final EntityDataAccessor<Integer> FIRING = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.INT);
    /**
     * Pose taken from the flight path. flightOrientation wraps the yaw and clamps the pitch to ±90
     * before storing.
     */
    private static final EntityDataAccessor<Float> FLIGHT_YAW = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FLIGHT_PITCH = SynchedEntityData.defineId(TacticalUnitEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Animation clock read by nativeClock. Depending on state it holds ticks since the delay
     * ended, the VTOL animation clock, exit ticks of a departing VTOL, crash ticks, or the capped
     * cruise time.
     */
    private static final EntityDataAccessor<Integer> NATIVE_CLOCK = SynchedEntityData.defineId(
        TacticalUnitEntity.class, EntityDataSerializers.INT);
    /**
     * Set by beginDeparture. Once true, tick flies the departure path and skips all kind
     * behaviour.
     */
    private static final EntityDataAccessor<Boolean> DEPARTING = SynchedEntityData.defineId(
        TacticalUnitEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Cleared by beginCrash. Set through crashCanopy(boolean) during the crash sequence.
     */
    private static final EntityDataAccessor<Boolean> CRASH_CANOPY = SynchedEntityData.defineId(
        TacticalUnitEntity.class, EntityDataSerializers.BOOLEAN);
    /** Whether a precision strike can be shot down. */
    private static final EntityDataAccessor<Boolean> REMOTE_PRECISION = SynchedEntityData.defineId(
        TacticalUnitEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Resolved to a player by owner() on every tick. Units other than crates are discarded when it
     * does not resolve to a player in this level.
     */
    public UUID ownerId;
    /**
     * When non-null, departure, destruction and timeout callouts go through StrikeRadioReports
     * instead of the NativeAudio voice lines.
     */
    public UUID radioStrike;
    /**
     * Target point of the unit. Overwatch and gunship overwrite it with the owner's position each
     * tick, so their orbit follows the player.
     */
    public Vec3 center = Vec3.ZERO;
    /**
     * Yaw in degrees that the flight paths, dropped bombs and the sentry's firing arc are laid out
     * along.
     */
    public float heading;
    /**
     * Server ticks lived, incremented after the vanilla tick. Behaviour uses t = age - delay, the
     * ticks since the unit launched.
     */
    public int age;
    /**
     * Counted against t, not age. initializeFlight extends it by the approach time, and SAE and
     * STEALTH passes are forced to 400.
     */
    public int lifetime = 1200;
    /**
     * Ticks the unit waits (the launching state) before moving or acting.
     */
    public int delay;
    /**
     * Age at or after which the next automatic shot may fire. Triggered mines reuse it as their
     * detonation age.
     */
    public int shotAt;
    public int rockets = 8;
    public ResearchMask researchUpgrades = ResearchMask.EMPTY;
    public String researchSource = "";
    /**
     * -1 when no value is set. readAdditionalSaveData restores -1 if the tag lacks the key.
     */
    public int researchStarted = -1;
    /**
     * Clamped to 0–7 on load.
     */
    public int researchSonicRounds;
    /**
     * Clamped to 0–1 on load.
     */
    public int researchMineGeneration;
    /** Extra altitude added on top of the nominal flight path. */
    public int flightLift;
    /**
     * Entity id of the player allowed to own a smoke marker. smokeMarker discards the marker when
     * the owner's current id differs.
     */
    public int markerOwnerEntityId = -1;
    /**
     * Age at which the marker landed. Used for the 120-tick refund while the owner stays busy.
     */
    private int markerLandedAt = -1;
    /**
     * clusterPlantedAt stays -1 until the cluster touches something. clusterReleased counts the
     * mines already spawned, 0 to 4.
     */
    private int clusterPlantedAt = -1, clusterReleased;
    /**
     * Ensures the landing effect of a crate is emitted only once.
     */
    private boolean crateLanded;
    /** Set once the departure callout has been sent. */
    private boolean departureVoiceSent;
    /**
     * Lets a wheelson patrol and fire by itself while nobody is controlling it.
     */
    public boolean autopilot;
    public boolean burstDone;
    /**
     * Free-form variant string. Examples are "vtol_patrol", "mortar", "sae_parent", "guided" and
     * "emergency"; for crates and smoke markers it holds the reward id.
     */
    public String cargo = "";
    /**
     * UUID of the player currently opening a crate, with openingTicks counting their progress.
     * Both are cleared when the player leaves or the grant fails.
     */
    private UUID openingPlayer;
    private int openingTicks;
    /**
     * Current automatic-fire target. It is not saved and is cleared on crash, departure and load,
     * so a loaded turret reacquires its target.
     */
    private LivingEntity trackedTarget;
    /**
     * lockTicks grows while the aim is on target. burstShots counts shots in the current burst,
     * and burstPauseUntil is the age before which no shot fires.
     */
    private int lockTicks, burstShots, burstPauseUntil;
    private boolean targetLockAnnounced;
    /**
     * Velocity stashed while the unit waits out its delay. It is restored on the launch tick and
     * saved as LaunchX/Y/Z.
     */
    private Vec3 delayedMotion;
    /**
     * Velocity stashed when ResearchCombat disables the unit. It is restored on the first tick
     * after the unit is enabled again.
     */
    private Vec3 jammedMotion;
    /**
     * Speed that powered projectiles are renormalised to each tick. It is recorded from the
     * initial velocity if it is not yet positive.
     */
    private double projectileSpeed;
    /**
     * Poses from the previous client tick, used by the render*(partialTick) methods.
     */
    private float previousAimYaw, previousAimPitch;
    private float previousFlightYaw, previousFlightPitch;
    /**
     * False until the first client tick. Until then, synced updates seed the previous pose so the
     * first frame does not sweep in from zero.
     */
    private boolean aimPoseInitialized;
    private boolean flightPoseInitialized;
    /** Position where the departure began. */
    private Vec3 departureStart = Vec3.ZERO;
    /** Age at which the departure began. */
    private int departureAge;
    /**
     * Pose captured at the start of departure, which AircraftFlight.departure extrapolates from.
     */
    private float departureYaw, departurePitch;
    /** Follow-up VTOL patrol spawned by this strike pass. */
    private UUID vtolSuccessor;
    /**
     * Crash state that AircraftCrash.save and load persist with the entity.
     */
    public AircraftCrash.State crash;

    /** Whether the unit is in its crash sequence. */
    public boolean crashing() {
        // Derived from the synced stage, so clients see the crash without a separate flag.
        return AircraftCrashLibrary.stage(stage());
    }

    /**
     * Clears departure, canopy, firing, target and autopilot, then writes the crash phase into
     * stage and resets the clock. Because crashing() reads stage, this single write switches hurt,
     * pickability and tick into crash handling.
     */
    public void beginCrash(int phase) {
        entityData.set(DEPARTING, false);
        entityData.set(CRASH_CANOPY, false);
        entityData.set(FIRING, 0);
        trackedTarget = null;
        autopilot = false;
        stage(phase);
        crashClock(0);
    }

    /**
     * Shares NATIVE_CLOCK with the flight animation. During a crash it counts crash ticks instead.
     */
    public void crashClock(int ticks) {
        entityData.set(NATIVE_CLOCK, ticks);
    }

    public boolean crashCanopy() {
        return entityData.get(CRASH_CANOPY);
    }

    public boolean hiddenSaePayload() {
        // Uses the absolute stage because delayed bombs hold the negated stage until launch flips
        // it. A stage of -4 or 4 therefore matches both before and after release.
        return kind() == Kind.BOMB && (Math.abs(stage()) == 4 || Math.abs(stage()) == 5);
    }

    public void crashCanopy(boolean ejected) {
        entityData.set(CRASH_CANOPY, ejected);
    }

    /**
     * Discards the spawned patrol only if it is currently loaded in a server level. The id is
     * cleared either way, so no later tick resolves it.
     */
    public void cancelVtolSuccessor() {
        if (vtolSuccessor != null && level() instanceof ServerLevel server
            && server.getEntity(vtolSuccessor) instanceof TacticalUnitEntity next) next.discard();
        vtolSuccessor = null;
    }

    /**
     * Vanilla AI and gravity start off. kind(Kind) later turns gravity on for ground units, and
     * tick switches AI on for an autonomous wheelson.
     */
    public TacticalUnitEntity(EntityType<? extends TacticalUnitEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        builder.define(STAGE, 0);
        builder.define(AIM_YAW, 0f);
        builder.define(AIM_PITCH, 0f);
        builder.define(FIRING, 0);
        builder.define(FLIGHT_YAW, 0f);
        builder.define(FLIGHT_PITCH, 0f);
        builder.define(NATIVE_CLOCK, 0);
        builder.define(DEPARTING, false);
        builder.define(CRASH_CANOPY, false);
        builder.define(REMOTE_PRECISION, false);
    }

    public boolean departing() {
        return entityData.get(DEPARTING);
    }

    public void remotePrecision(boolean enabled) {
        entityData.set(REMOTE_PRECISION, enabled);
    }

    public boolean remotePrecision() {
        return entityData.get(REMOTE_PRECISION);
    }

    /**
     * A patrol successor sits at stage -12 for its delay. In that state it is invisible, not
     * pickable, not collidable and immune to damage.
     */
    public boolean awaitingVtolEntry() {
        return kind() == Kind.VTOL && stage() == -12;
    }

    @Override
    public boolean isInvisible() {
        if (awaitingVtolEntry()) return true;
        return super.isInvisible();
    }

    private boolean vtolPatrol() {
        return kind() == Kind.VTOL && cargo.equals("vtol_patrol");
    }

    public boolean onStation() {
        // The disabled check runs only on the server, so clients count a jammed unit as on
        // station. A strike-leg VTOL never counts; only the patrol does, once SECOND_INGRESS_TICKS
        // have passed since launch.
        return !departing() && !crashing() && (level().isClientSide || !ResearchCombat.disabled(this))
            && (kind() == Kind.VTOL
            ? vtolPatrol() && age - delay >= NativeVtolFlight.SECOND_INGRESS_TICKS
            : age - delay >= AircraftFlight.approachTicks(kind()));
    }

    /**
     * Ignored on the client, when already departing or crashing, when removed, and for kinds that
     * AircraftFlight does not mark persistent. The snapshot taken here is what tick extrapolates
     * from with exit = age - departureAge.
     */
    public void beginDeparture() {
        if (level().isClientSide || departing() || crashing() || isRemoved() || !AircraftFlight.persistent(kind())) return;
        departureStart = position();
        departureAge = age;
        departureYaw = flightYaw();
        departurePitch = flightPitch();
        entityData.set(DEPARTING, true);
        entityData.set(FIRING, 0);
        trackedTarget = null;
        setDeltaMovement(Vec3.ZERO);
        // A departing VTOL restarts its clock so it counts exit ticks, matching what tick writes
        // while it departs.
        if (kind() == Kind.VTOL) entityData.set(NATIVE_CLOCK, 0);
        announceDeparture();
        if (kind() == Kind.VTOL) TacticalRuntime.sound((ServerLevel)level(), position(),
            NativeAudio.sfx("vtol_leave", StreakSounds.JET.get()), 0.8F, 1f);
    }

    /**
     * Sets the previous flight pose equal to the new pose so interpolation does not sweep from an
     * old heading. tickCount is aligned with the clock.
     */
    public void visualSnapshot(int clock, int stage, float yaw, float pitch, boolean leaving) {
        entityData.set(NATIVE_CLOCK, clock);
        entityData.set(DEPARTING, leaving);
        stage(stage);
        flightOrientation(yaw, pitch);
        previousFlightYaw = flightYaw();
        previousFlightPitch = flightPitch();
        flightPoseInitialized = true;
        tickCount = clock;
    }

    public float nativeClock(float partial) {
        return entityData.get(NATIVE_CLOCK) + partial;
    }

    /**
     * Only affects CRUISE. The clock is capped at NativeCruiseFlight.DURATION and stage turns 1
     * from tick 59; for example, ticks 100 gives stage 1 and clock min(DURATION, 100).
     */
    public void cruiseClock(int ticks) {
        if (kind() == Kind.CRUISE) {
            entityData.set(NATIVE_CLOCK, Math.min(NativeCruiseFlight.DURATION, ticks));
            stage(ticks >= 59 ? 1 : 0);
        }
    }

    public boolean firing() {
        return entityData.get(FIRING) > 0;
    }

    public void noteShot() {
        entityData.set(FIRING, 6);
    }

    public Kind kind() {
        // Clamping turns a bad synced or saved ordinal into the first or last constant instead of
        // throwing.
        int id = entityData.get(KIND);
        return Kind.values()[Mth.clamp(id, 0, Kind.values().length - 1)];
    }

    /**
     * Refreshes dimensions for the new kind and gives gravity only to ground units. That is why
     * initializeFlight and load both call this before placing the unit.
     */
    public void kind(Kind value) {
        entityData.set(KIND, value.ordinal());
        refreshDimensions();
        setNoGravity(!groundUnit());
    }

    public int stage() {
        return entityData.get(STAGE);
    }

    public void stage(int value) {
        entityData.set(STAGE, value);
    }

    public float aimYaw() {
        return entityData.get(AIM_YAW);
    }

    public float aimPitch() {
        return entityData.get(AIM_PITCH);
    }

    public float renderAimYaw(float partialTick) {
        // rotLerp takes the short way around. For example, from 170 to -170 at partial 0.5 it
        // returns 180, not 0.
        return Mth.rotLerp(partialTick, previousAimYaw, aimYaw());
    }

    public float renderAimPitch(float partialTick) {
        // Pitch is clamped to ±90, so a plain lerp cannot wrap.
        return Mth.lerp(partialTick, previousAimPitch, aimPitch());
    }

    public float flightYaw() {
        return entityData.get(FLIGHT_YAW);
    }

    public float flightPitch() {
        return entityData.get(FLIGHT_PITCH);
    }

    public float renderFlightYaw(float partialTick) {
        return Mth.rotLerp(partialTick, previousFlightYaw, flightYaw());
    }

    public float renderFlightPitch(float partialTick) {
        return Mth.lerp(partialTick, previousFlightPitch, flightPitch());
    }

    /**
     * Yaw is wrapped to the -180..180 range and pitch clamped to ±90. Body, head and yRot follow
     * the yaw, and visible aircraft rebuild their box through makeBoundingBox, which
     * AircraftBounds computes for the new pose.
     */
    public void flightOrientation(float yaw, float pitch) {
        entityData.set(FLIGHT_YAW, Mth.wrapDegrees(yaw));
        entityData.set(FLIGHT_PITCH, Mth.clamp(pitch, -90.0F, 90.0F));
        setYRot(flightYaw());
        yBodyRot = flightYaw();
        yHeadRot = flightYaw();
        if (AircraftFlight.visible(kind())) setBoundingBox(makeBoundingBox());
    }

    /**
     * Stores the aim unwrapped and mirrors the pitch into xRot. Only sentries and wheelsons turn
     * their head to the aim yaw.
     */
    public void aim(float yaw, float pitch) {
        entityData.set(AIM_YAW, yaw);
        entityData.set(AIM_PITCH, pitch);
        setXRot(pitch);
        if (groundTurret()) setYHeadRot(yaw);
    }

    /** Ground units whose head turns independently toward the aim direction. */
    private boolean groundTurret() {
        return kind() == Kind.SENTRY || kind() == Kind.WHEELSON;
    }

    /** Aircraft and cruise missiles take their pose from the flight path rather than from the look control. */
    private boolean independentFlightPose() {
        return AircraftFlight.aircraft(kind()) || kind() == Kind.CRUISE;
    }

    @Override
    protected float tickHeadTurn(float bodyYaw, float headYaw) {
        if (!groundTurret()) return super.tickHeadTurn(bodyYaw, headYaw);
        yBodyRot = getYRot(); yHeadRot = aimYaw();
        return headYaw;
    }

    /**
     * Expects center, heading, delay, cargo, flightLift, the kind and, for projectiles, the launch
     * velocity to be set already. It places the unit at its t = 0 path point and prepares
     * lifetime, pose, stage and projectile motion.
     */
    public void initializeFlight() {
        Vec3 start = switch (kind()) {
            case UAV, ADVANCED_UAV -> AircraftFlight.approach(center, heading, 0, 60,
                kind() == Kind.UAV ? UAV_HEIGHT : ADVANCED_UAV_HEIGHT, 0.022);
            case COUNTER_UAV -> center.add(0, COUNTER_UAV_HEIGHT, 3);
            case PRECISION -> PrecisionFlight.position(center, heading, 0, flightLift);
            case SAE, STEALTH -> AircraftFlight.passPosition(kind(), center, heading, 0);
            case VTOL -> vtolPatrol()
                ? NativeVtolFlight.secondPosition(center, heading, 0)
                : NativeVtolFlight.firstPosition(center, heading, 0);
            case OVERWATCH -> AircraftFlight.approach(center, heading, 0, 18, 30, 0.028);
            case GUNSHIP -> GunshipFlight.position(center, heading, 0);
            case DELIVERY -> DeliveryFlight.position(center, heading, 0);
            default -> position();
        };
        // PrecisionFlight.position already includes flightLift, so only the other aircraft and
        // cruise missiles get it added here.
        if (kind() != Kind.PRECISION && (AircraftFlight.aircraft(kind()) || kind() == Kind.CRUISE)) start = airPosition(start);
        if (level() instanceof ServerLevel && AircraftFlight.visible(kind())) {
            TacticalRuntime.keepLoaded(this, start);
        }
        // Flying units are kept between minimum build height + 3 and maximum - 4, and ground units
        // between + 1 and - 3. Cruise missiles use their own clamp.
        setPos(start.x, kind() == Kind.CRUISE
            ? NativeCruiseFlight.clamp(level(), start).y
            : Mth.clamp(start.y, groundUnit() ? level().getMinBuildHeight()+1 : level().getMinBuildHeight()+3,
                groundUnit() ? level().getMaxBuildHeight()-3 : level().getMaxBuildHeight()-4), start.z);
        // The approach time is added so the configured lifetime is counted from arrival. For
        // example, lifetime 1200 with a 90-tick approach becomes 1290.
        lifetime += vtolPatrol() ? NativeVtolFlight.SECOND_INGRESS_TICKS : AircraftFlight.approachTicks(kind());
        // Overrides whatever lifetime the spawner gave these passes.
        if ((kind() == Kind.SAE || kind() == Kind.STEALTH)) lifetime = 400;
        float initialYaw = kind() == Kind.COUNTER_UAV ? -90
            : vtolPatrol() ? NativeVtolFlight.secondYaw(heading, 0) : heading;
        setYRot(initialYaw); yBodyRot = initialYaw; yHeadRot = initialYaw;
        aim(initialYaw, 0);
        if (!groundUnit()) flightOrientation(initialYaw, 0);
        if (kind() == Kind.PRECISION) flightOrientation(initialYaw, 15F);
        // A strike-leg VTOL starts at stage 0. A patrol with a delay starts hidden at -12, and a
        // patrol without one starts at stage 3 (ingress).
        if (kind() == Kind.VTOL) {
            entityData.set(NATIVE_CLOCK, NativeVtolFlight.animationClock(vtolPatrol(), 0));
            stage(vtolPatrol() ? delay > 0 ? -12 : 3 : 0);
        }
        if (kind() == Kind.CHOPPER) ChopperIngress.initialize(this);
        // Gravity and friction are removed only for powered cargos, which then keep a constant
        // speed. A delayed projectile stashes its velocity until launch.
        if (kind() == Kind.ROCKET || kind() == Kind.BOMB) {
            setNoGravity(poweredProjectile());
            setDiscardFriction(poweredProjectile());
            projectileSpeed = getDeltaMovement().length();
            orientProjectile(getDeltaMovement());
            if (delay > 0) delayedMotion = getDeltaMovement();
        }
    }

    /**
     * Returns null on the client or when the owner is not found in this server level.
     */
    public ServerPlayer owner() {
        if (ownerId == null || !(level() instanceof ServerLevel serverLevel)) return null;
        // Prefer the server's player list, then fall back to the players in this level.
        ServerPlayer online = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        return online != null ? online : serverLevel.getPlayerByUUID(ownerId) instanceof ServerPlayer player ? player : null;
    }

    /** Units that sit on or fall to the ground instead of flying. */
    public boolean groundUnit() {
        return switch (kind()) {
            case SENTRY, WHEELSON, CLUSTER, MINE, CRATE, JUGG_CRATE, BOMB,
                ROCKET, SMOKE_MARKER -> true;
            default -> false;
        };
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        Kind kind = kind();
        float width = switch (kind) {
            case UAV, COUNTER_UAV, ADVANCED_UAV -> 2.5F;
            case BOMB_DRONE, CRUISE -> 0.8F;
            case STEALTH, GUNSHIP -> 8F;
            case SENTRY -> 1.1F; case WHEELSON -> 1.7F; case CLUSTER, MINE -> 0.45F;
            case BOMB, ROCKET -> 0.45F; case CRATE, JUGG_CRATE -> 1.4F;
            case SMOKE_MARKER -> 0.15F;
            default -> 4F;
        };
        float height = switch (kind) {
            case SENTRY -> 1.7F; case WHEELSON -> 1.05F; case CLUSTER, MINE -> 0.22F;
            case CRATE, JUGG_CRATE -> 1.2F; default -> Math.min(width, 2F);
        };
        return EntityDimensions.scalable(width, height)
            .withEyeHeight(kind == Kind.WHEELSON ? 0.95F : kind == Kind.SENTRY ? 1.4F : 0.5F);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        if (KIND.equals(data)) refreshDimensions();
        if (AIM_YAW.equals(data)) {
            if (!aimPoseInitialized) previousAimYaw = aimYaw();
            if (groundTurret()) setYHeadRot(aimYaw());
        }
        if (AIM_PITCH.equals(data) && !aimPoseInitialized) previousAimPitch = aimPitch();
        if (FLIGHT_YAW.equals(data) && !flightPoseInitialized) previousFlightYaw = flightYaw();
        if (FLIGHT_PITCH.equals(data) && !flightPoseInitialized) previousFlightPitch = flightPitch();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // Aircraft use their own bounds; entityData can still be null while the entity is being constructed.
    @Override
    protected AABB makeBoundingBox() {
        AABB rendered = entityData == null ? null : AircraftBounds.box(this);
        return rendered == null ? super.makeBoundingBox() : rendered;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return !level().isClientSide;
    }

    @Override
    public boolean isPickable() {
        // Hidden patrol successors and crashing units cannot be targeted by crosshair.
        return super.isPickable() && !awaitingVtolEntry() && !crashing();
    }

    @Override
    public boolean canBeCollidedWith() {
        return !awaitingVtolEntry() && !crashing();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        if (kind() == Kind.CRUISE) return distance < 768.0 * 768.0;
        if (AircraftFlight.aircraft(kind())) return distance < 512.0 * 512.0;
        if (kind() == Kind.SMOKE_MARKER) return distance < 128.0 * 128.0;
        return kind() == Kind.BOMB || kind() == Kind.ROCKET ? distance < 256.0 * 256.0
            : super.shouldRenderAtSqrDistance(distance);
    }

    @Override
    protected void registerGoals() {
        // Owner-controlled vehicles must not inherit vanilla combat AI.
    }

    /**
     * Units outside this list ignore damage entirely. A precision strike is destructible only when
     * remotePrecision is set.
     */
    public boolean canBeDestroyed() {
        return switch (kind()) {
            case UAV, COUNTER_UAV, ADVANCED_UAV, BOMB_DRONE, CRUISE, VTOL, OVERWATCH,
                CHOPPER, GUNSHIP, SENTRY, WHEELSON -> true;
            case PRECISION -> remotePrecision();
            default -> false;
        };
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return !canBeDestroyed() || crashing() || awaitingVtolEntry() || super.isInvulnerableTo(source);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!canBeDestroyed() || crashing() || awaitingVtolEntry()) return false;
        // Allies of the owner cannot damage units other than aircraft, sentries and wheelsons.
        if (!AircraftFlight.aircraft(kind()) && kind() != Kind.SENTRY && kind() != Kind.WHEELSON && source.getEntity() instanceof ServerPlayer shooter
            && owner() != null && FriendlyPlayers.allied(shooter, owner())) return false;
        // A bomb drone ignores health: any accepted hit detonates it with radius 5 and damage 32
        // and removes it on the spot.
        if (kind() == Kind.BOMB_DRONE && !level().isClientSide) {
            ResearchSystem.destroyed(this);
            TacticalRuntime.blast(this, position(), 5F, 32F);
            discard(); return true;
        }
        return super.hurt(source, ResearchCombat.incomingDamage(this, amount));
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) ResearchSystem.destroyed(this);
        // When AircraftCrash.begin returns true, the crash sequence owns the entity from here and
        // it is not discarded now.
        if (AircraftCrash.begin(this, source)) return;
        // Also removes a spawned VTOL patrol, so a destroyed strike leg does not leave its
        // successor flying.
        if (!level().isClientSide && vtolSuccessor != null &&
            level() instanceof ServerLevel server && server.getEntity(vtolSuccessor) instanceof TacticalUnitEntity next)
            next.discard();
        if (level() instanceof ServerLevel serverLevel) {
            StrikeRadioReports.destroyed(this);
            NativeFxDelivery.emit(serverLevel, NativeFxDelivery.destruction(kind()), position(), 6F);
            if (kind() == Kind.BOMB_DRONE) TacticalRuntime.blast(this, position(), 5F, 32F);
            else {
                serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
                // Heavy aircraft use the helicopter blast sound at pitch 1; other units use the
                // plain explosion at pitch 0.9.
                boolean heavy = kind() == Kind.CHOPPER || kind() == Kind.OVERWATCH || kind() == Kind.DELIVERY;
                TacticalRuntime.sound(serverLevel, position(), heavy
                        ? NativeAudio.sfx("helicopter_blast", StreakSounds.EXPLOSION.get()) : StreakSounds.EXPLOSION.get(),
                    1F, heavy ? 1F : 0.9F);
            }
        }
        discard();
        // Radio strikes report their own outcome.
        if (radioStrike == null) NativeAudio.voice(owner(), NativeAudio.reward(this), "destroyed");
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only KILLED and DISCARDED removals report to StrikeRadioReports. Chunk unloads and other
        // reasons do not.
        super.remove(reason);
        if (!level().isClientSide && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED))
            StrikeRadioReports.removed(this);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (kind() == Kind.CRATE || kind() == Kind.JUGG_CRATE) {
            // A crate already being opened ignores other players but still consumes their
            // interaction.
            if (onGround() && openingPlayer == null) {
                openingPlayer = serverPlayer.getUUID();
                openingTicks = 0;
            }
            return InteractionResult.CONSUME;
        }
        if (serverPlayer == owner() && kind() == Kind.SENTRY && serverPlayer.isShiftKeyDown()) {
            ItemStack drop = ZalvinexMod.SENTRY_GUN.get().getDefaultInstance();
            CompoundTag savedUnit = new CompoundTag();
            // Stores at least one tick of remaining life. For example, lifetime 1200 at age 1300
            // stores 1, not -100.
            savedUnit.putInt("Remaining", Math.max(1, lifetime - age));
            savedUnit.putFloat("Health", getHealth());
            savedUnit.put("ResearchNodes", ResearchCatalog.saveNodes(researchUpgrades));
            drop.set(DataComponents.CUSTOM_DATA, CustomData.of(savedUnit));
            KillstreakService.giveItem(serverPlayer, drop);
            TacticalRuntime.sound(serverPlayer.serverLevel(), position(), StreakSounds.SENTRY_PICKUP.get(), 0.7F, 1F);
            discard();
            return InteractionResult.CONSUME;
        }
        if (serverPlayer == owner() && kind() == Kind.WHEELSON) {
            TacticalRuntime.linkControl(serverPlayer, this);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void tick() {
        // Clients record this tick's pose before vanilla ticking so the render methods can
        // interpolate toward the next synced value.
        if (level().isClientSide) {
            previousAimYaw = aimYaw();
            previousAimPitch = aimPitch();
            aimPoseInitialized = true;
        }
        if (level().isClientSide) {
            previousFlightYaw = flightYaw();
            previousFlightPitch = flightPitch();
            flightPoseInitialized = true;
        }
        // Crash handling replaces everything below. Movement is zeroed and AircraftCrash.tick
        // moves the unit on the server.
        if (crashing()) {
            noPhysics = true; // explicitly suppress Minecraft movement/collision
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
            super.tick();
            if (!level().isClientSide) AircraftCrash.tick(this);
            return;
        }
        if (!level().isClientSide && kind() == Kind.WHEELSON) {
            // A wheelson runs vanilla AI only when autopilot is on, nobody controls it, it has the
            // patrol research and it is not disabled. Otherwise its navigation is stopped.
            boolean automatic = autopilot && !TacticalRuntime.controlled(this)
                && ResearchEffects.has(this, "wheelson_hs.patrol") && !ResearchCombat.disabled(this);
            setNoAi(!automatic);
            if (!automatic) getNavigation().stop();
        }
        // A disabled unit still gets the vanilla tick but is snapped back to its position. Because
        // it returns before age++, its delay and lifetime are paused while jammed.
        if (!level().isClientSide && ResearchCombat.disabled(this)) {
            if (jammedMotion == null) jammedMotion = getDeltaMovement();
            getNavigation().stop(); setNoGravity(true); setDeltaMovement(Vec3.ZERO);
            Vec3 frozen = position(); super.tick(); setPos(frozen); setDeltaMovement(Vec3.ZERO);
            return;
        }
        if (!level().isClientSide && jammedMotion != null) { setDeltaMovement(jammedMotion); jammedMotion = null; }
        // The position before movement is kept for the impact ray, the mortar velocity and the
        // rocket trail.
        Vec3 before = position();
        // Read before age++. With delay 20, the tick that starts at age 19 is still launching,
        // raises age to 20, and then runs the launch branch below.
        boolean launching = age < delay;
        // The cluster is re-aimed each waiting tick, so the velocity stored for launch is always
        // the operator's latest look: 0.85 along it plus 0.15 upward.
        if (!level().isClientSide && launching && kind() == Kind.CLUSTER) {
            // A waiting cluster is held in front of the operator until it is thrown.
            ServerPlayer operator = owner();
            // The waiting cluster is removed if its operator is gone, dead, in another level, or
            // if an MGB detonation is running.
            if (operator == null || !operator.isAlive() || operator.level() != level()
                || TacticalRuntime.mgbDetonating(operator.serverLevel())) { discard(); return; }
            Vec3 look = operator.getLookAngle();
            setPos(operator.getEyePosition().add(look.scale(0.7)));
            setOldPosAndRot();
            heading = operator.getYRot();
            delayedMotion = look.scale(0.85).add(0, 0.15, 0);
        }
        // Keeps the chunk under the unit loaded, refreshed every 10 ticks.
        if (!level().isClientSide && age % 10 == 0) {
            TacticalRuntime.keepLoaded(this, position());
        }
        if (!level().isClientSide && launching) {
            // Waiting units keep their launch motion for later and stay put.
            if (delayedMotion == null) delayedMotion = getDeltaMovement();
            setNoGravity(true);
            setDeltaMovement(Vec3.ZERO);
        } else if (!level().isClientSide && (kind() == Kind.ROCKET || kind() == Kind.BOMB)) {
            boolean visualMortar = kind() == Kind.BOMB && cargo.equals("mortar");
            setNoGravity(poweredProjectile() || visualMortar);
            if (visualMortar) setDeltaMovement(MortarStrikeFlight.velocity(before, center));
        }
        // Where the velocity would carry the unit this tick. The impact ray uses it even when
        // vanilla collision stopped the unit earlier.
        Vec3 intended = before.add(getDeltaMovement());
        super.tick();
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();
        ServerPlayer owner = owner();
        age++;
        if (entityData.get(FIRING) > 0) entityData.set(FIRING, entityData.get(FIRING) - 1);
        // Still waiting: aging has happened, but nothing else runs until the delay is over.
        if (age < delay) return;
        // On launch, the patrol picks free airspace. A negative lift means none was found and the
        // patrol is dropped. Otherwise flightLift only rises, and the patrol is teleported to its
        // entry point without interpolation.
        if (launching && vtolPatrol()) {
            if (owner == null || owner.level() != level) { discard(); return; }
            int patrolLift = AircraftAirspace.selectLift(owner, Kind.VTOL, center, heading);
            if (patrolLift < 0) { discard(); return; }
            flightLift = Math.max(flightLift, patrolLift);
            Vec3 entry = airPosition(NativeVtolFlight.secondPosition(center, heading, 0));
            setPos(entry.x, Mth.clamp(entry.y, level.getMinBuildHeight() + 3, level.getMaxBuildHeight() - 4), entry.z);
            setOldPosAndRot();
        }
        // Restores the stashed launch velocity. Bomb stages of -3 or lower flip sign (for example
        // -6 becomes 6), and a precision strike leaves its -9 waiting stage.
        if (launching && delayedMotion != null) {
            if (kind() == Kind.CLUSTER) stage(0);
            setDeltaMovement(delayedMotion);
            delayedMotion = null;
            if (kind() == Kind.BOMB && stage() <= -3) stage(-stage());
            if (kind() == Kind.PRECISION) stage(0);
        }
        // Ground units other than wheelsons fall, except powered projectiles and a planted
        // cluster.
        if (groundUnit() && kind() != Kind.WHEELSON) setNoGravity(poweredProjectile() || kind() == Kind.CLUSTER && clusterPlantedAt >= 0);
        int t = age - delay;
        if (AircraftFlight.aircraft(kind())) entityData.set(NATIVE_CLOCK,
            kind() == Kind.VTOL ? NativeVtolFlight.animationClock(vtolPatrol(),t) : t);
        // Only crates survive without an owner in this level.
        if ((owner == null) && kind() != Kind.CRATE && kind() != Kind.JUGG_CRATE) { discard(); return; }
        else if ((owner != null && owner.level() != level)
            && kind() != Kind.CRATE && kind() != Kind.JUGG_CRATE) { discard(); return; }
        // At the end of lifetime, non-persistent kinds end on the spot: a bomb drone explodes, a
        // wheelson plays its stop sound, and the "ended" voice is sent only when not a radio
        // strike and no departure was announced. Persistent aircraft fly away instead.
        if (t >= lifetime && !departing()) {
            StrikeRadioReports.timedOut(this);
            if (!AircraftFlight.persistent(kind())) {
                if (kind() == Kind.BOMB_DRONE) TacticalRuntime.blast(this, position(), 5F, 32F);
                else if (kind() == Kind.WHEELSON) TacticalRuntime.sound(level, position(), StreakSounds.WHEELSON_STOP.get(), 0.7F, 1F);
                discard();
                if (radioStrike == null && !departureVoiceSent) NativeAudio.ended(owner, NativeAudio.reward(this));
                return;
            }
            beginDeparture();
        }
        // While departing, only the departure path runs. The unit is removed once DEPARTURE_TICKS
        // have passed since the departure began.
        if (departing()) {
            int exit = age - departureAge;
            if (kind() == Kind.VTOL) entityData.set(NATIVE_CLOCK, exit);
            flight(AircraftFlight.departure(departureStart, departureYaw, departurePitch, kind(), exit));
            if (exit >= AircraftFlight.DEPARTURE_TICKS) {
                ResearchOrdnance.departed(this); discard();
            }
            return;
        }
        ResearchEffects.unitTick(this);
        // t is 0 on the launch tick, so these one-shot sounds play on the tick after launch.
        if (t == 1 && kind() == Kind.VTOL) TacticalRuntime.sound(level, position(),
            NativeAudio.sfx("vtol_approach", StreakSounds.JET.get()), 1F, 1F);
        if (t == 1 && kind()==Kind.PRECISION) TacticalRuntime.sound(level, position(), StreakSounds.AIRSTRIKE_APPROACH.get(), 1F, 1F);
        else if (t == 1 && kind()==Kind.STEALTH) TacticalRuntime.sound(level, position(), StreakSounds.STEALTH_APPROACH.get(), 1F, 1F);
        else if (t == 1 && kind()==Kind.OVERWATCH) TacticalRuntime.sound(level, position(), StreakSounds.CHOPPER_APPROACH.get(), 0.8F, 1F);
        if (kind() == Kind.SAE && t == 40) TacticalRuntime.sound(level, position(),
            NativeAudio.sfx("sae21_approach", StreakSounds.SAE_APPROACH.get()), 1F, 1F);
        // The engage callout comes one tick after the reward's entry time from StreakTimings.
        if (t == StreakTimings.entry(NativeAudio.reward(this)) + 1
            && (kind()==Kind.GUNSHIP || kind()==Kind.CHOPPER))
            NativeAudio.voice(owner, NativeAudio.reward(this), "engage");
        if (cargo.equals("mortar") && t == 2) TacticalRuntime.sound(level, position(),
            NativeAudio.sfx("mortar_incoming", StreakSounds.RADIO.get()), 0.85F, 1F);
        // Badly damaged units call it out and smoke.
        if (getHealth() < getMaxHealth() * 0.4F && age % 20 == 0) {
            NativeAudio.voice(owner, NativeAudio.reward(this), "damage");
            NativeFxDelivery.emit(level, "smoke", position(), 3F);
        }
        if (getHealth() < getMaxHealth() * 0.4F && age % 4 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 3, 0.5, 0.2, 0.5, 0.01);
        switch (kind()) {
            case UAV, ADVANCED_UAV -> {
                // Approaches for the first 90 ticks, then orbits with t - 90 so the orbit starts
                // at its own zero phase.
                double high = kind() == Kind.UAV ? UAV_HEIGHT : ADVANCED_UAV_HEIGHT;
                plannedFlight(t < 90 ? AircraftFlight.approach(center, heading, t, 60, high, 0.022)
                    : AircraftFlight.orbit(center, heading, t - 90, 60, high, 0.022));
            }
            case COUNTER_UAV -> {
                // Small circle of radius 3 above the target.
                plannedFlight(center.add(Math.sin(t * 0.025) * 3, COUNTER_UAV_HEIGHT, Math.cos(t * 0.025) * 3));
            }
            case BOMB_DRONE, CRUISE, CHOPPER -> {
                // These kinds are steered by a player. When autonomous cruise research takes over,
                // the rest of the tick is skipped.
                if (ResearchOrdnance.autonomousCruise(this)) return;
                // When control is lost, a chopper departs, a bomb drone explodes, and a cruise
                // missile is simply removed.
                if (!TacticalRuntime.controlled(this)) {
                    if (kind() == Kind.CHOPPER) beginDeparture();
                    else {
                        if (kind() == Kind.BOMB_DRONE) TacticalRuntime.blast(this, position(), 5F, 32F);
                        discard();
                    }
                } else if (kind() == Kind.BOMB_DRONE && isInWater()) {
                    TacticalRuntime.blast(this, position(), 5F, 32F); discard();
                }
            }
            case PRECISION, SAE, STEALTH -> pass(t);
            case VTOL -> {
                if (vtolPatrol()) {
                    // The patrol shows stage 3 during ingress and 1 on station. Its pitch is
                    // limited by the same build-height band that flight clamps to.
                    stage(t < NativeVtolFlight.SECOND_INGRESS_TICKS ? 3 : 1);
                    plannedFlight(NativeVtolFlight.secondPosition(center, heading, t));
                    if (isRemoved()) return;
                    flightOrientation(NativeVtolFlight.secondYaw(heading, t),
                        NativeVtolFlight.secondPitch(heading, t, center.y + flightLift,
                            level.getMinBuildHeight() + 3, level.getMaxBuildHeight() - 4));
                    // Patrol fire: 72-block range, a shot every 4 ticks, 3.5 damage, incendiary.
                    if (onStation()) automaticFire(72, 4, 3.5F, true);
                    break;
                }
                // The strike leg shows stage 0 through STRIKE_END and 2 on its exit. From then on
                // it spawns or updates its patrol successor every tick.
                stage(t <= NativeVtolFlight.STRIKE_END ? 0 : 2);
                if (t > NativeVtolFlight.STRIKE_END) reserveVtolPatrol(owner, t);
                if (t == NativeVtolFlight.STRIKE_END + 1) {
                    entityData.set(FIRING, 0);
                    StrikeRadioReports.attackFinished(this);
                    TacticalRuntime.sound(level, position(), NativeAudio.sfx("vtol_leave", StreakSounds.JET.get()), 0.8F, 1F);
                }
                plannedFlight(NativeVtolFlight.firstPosition(center, heading, t));
                if (isRemoved()) return;
                // The strike leg ends at FIRST_EXIT_END; the successor flies on from there.
                if (t >= NativeVtolFlight.FIRST_EXIT_END) {
                    discard();
                    return;
                }
                // Rockets every third tick, alternating between the left and right pods.
                if (t >= NativeVtolFlight.ATTACK_TICK && t <= NativeVtolFlight.STRIKE_END
                    && (t - NativeVtolFlight.ATTACK_TICK) % 3 == 0) {
                    // For example, ticks A, A+3 and A+6 after ATTACK_TICK fire from the left,
                    // right and left pods. Each rocket travels at 3.2 blocks per tick toward a
                    // ground point raised by 0.4.
                    boolean left = ((t - NativeVtolFlight.ATTACK_TICK) / 3) % 2 == 0;
                    Vec3 origin = VtolOrdnance.muzzle(this, left);
                    Vec3 end = TacticalRuntime.ground(level, NativeVtolFlight.rocketTarget(center, heading, t)).add(0, 0.4, 0);
                    Vec3 velocity = end.subtract(origin).normalize().scale(3.2);
                    TacticalRuntime.spawnChild(this, Kind.ROCKET, origin, end, 100, flightYaw(), 0, "vtol_rocket", velocity);
                    noteShot();
                    TacticalRuntime.sound(level, origin, StreakSounds.CRUISE_BOOST.get(), 0.3F, 1.3F);
                }
            }
            case OVERWATCH -> {
                // After 90 ticks the orbit is recentred on the owner, and the unit eases 18% of
                // the way to its orbit point each tick instead of jumping there.
                if (t < 90) plannedFlight(AircraftFlight.approach(center, heading, t, 18, 30, 0.028));
                else {
                    center = owner.position();
                    Vec3 target = airPosition(AircraftFlight.orbit(center, heading, t - 90, 18, 30, 0.028));
                    flight(position().lerp(target, 0.18));
                    automaticFire(64, 5, 3F, false);
                }
            }
            case GUNSHIP -> {
                // A gunship without an active controller leaves at once; otherwise it circles the
                // owner's current position.
                if (!TacticalRuntime.controlled(this)) { beginDeparture(); break; }
                center = owner.position();
                plannedFlight(GunshipFlight.position(center, heading, t));
            }
            case DELIVERY -> delivery(t);
            // Sentry fire: 36-block range, a shot every 3 ticks, 3 damage.
            case SENTRY -> automaticFire(36, 3, 3F, false);
            case WHEELSON -> {
                if (autopilot && !TacticalRuntime.controlled(this)) automaticFire(36, 4, 4F, false);
                // Float upward in water instead of sinking.
                if (isInWater()) { setNoGravity(true); setDeltaMovement(getDeltaMovement().multiply(0.9, 0, 0.9).add(0, 0.04, 0)); }
                else setNoGravity(false);
            }
            case CLUSTER -> {
                // Plant on first contact, then release the four mines one tick apart.
                if (clusterPlantedAt < 0 && (onGround() || horizontalCollision || verticalCollision && t > 0)) {
                    clusterPlantedAt = age; stage(10); setNoGravity(true); setDeltaMovement(Vec3.ZERO);
                    TacticalRuntime.sound(level, position(), NativeAudio.sfx("cluster_plant", StreakSounds.SENTRY_PLANT.get()), 0.85F, 1F);
                    NativeFxDelivery.emit(level, "cluster21_plant", position(), 0.65F);
                }
                if (clusterPlantedAt >= 0) {
                    setDeltaMovement(Vec3.ZERO);
                    // Mine n is released when releaseWait + n ticks have passed since planting, so
                    // the four come out on consecutive ticks. Each moves outward at 0.381 and
                    // upward at 0.254, and stage reads 11 to 14 as they go.
                    if (age - clusterPlantedAt >= NativeArsenalLibrary.releaseWait()
                        + clusterReleased && clusterReleased < 4) {
                        Vec3 offset = NativeArsenalLibrary.discOffset(clusterReleased, heading);
                        Vec3 outward = offset.normalize(); Vec3 spawn = position().add(offset).add(outward.scale(0.0508));
                        TacticalRuntime.spawnChild(this, Kind.MINE, spawn, spawn, 1200, heading, 0, "",
                            outward.scale(0.381).add(0, 0.254, 0));
                        if (clusterReleased == 0) TacticalRuntime.sound(level, position(),
                            NativeAudio.sfx("cluster_release", StreakSounds.SENTRY_PLANT.get()), 0.85F, 1F);
                        stage(10 + ++clusterReleased);
                    }
                    if (clusterReleased >= 4) discard();
                }
            }
            case MINE -> {
                // Triggered mines hop up and explode six ticks later.
                if (stage() == 2) {
                    if (age >= shotAt) {
                        ResearchEffects.splitMine(this);
                        TacticalRuntime.blast(this, position(), 5.5F, 35F);
                        discard();
                    }
                    break;
                }
                // Armed after 20 ticks, shown as stage 1. It triggers only when grounded and an
                // enemy is within 4.5 blocks, hopping up at 0.36 before the blast of radius 5.5
                // and damage 35.
                stage(t > 20 ? 1 : 0);
                if (t > 20 && onGround() && TacticalRuntime.nearest(this, 4.5, false) != null) {
                    stage(2);
                    shotAt = age + 6;
                    setDeltaMovement(0, 0.36, 0);
                    TacticalRuntime.sound(level, position(), NativeAudio.sfx("cluster_trigger", StreakSounds.RADIO.get()), 0.65F, 1F);
                }
            }
            case CRATE, JUGG_CRATE -> openCrate(level, owner);
            case BOMB, ROCKET -> {
                // The path ray is skipped on the launch tick, since that motion started from the
                // held position.
                if (!launching) {
                Vec3 hit = projectileImpact(level, before, intended);
                if (hit != null) { projectileBlast(hit); return; }
                }
                if (onGround()||horizontalCollision||verticalCollision&&t>0) { projectileBlast(position().add(0,0.2,0)); return; }
                // A mortar bursts within half a block of center; a squared distance of 0.25 means
                // 0.5 blocks.
                if (cargo.equals("mortar")&&position().distanceToSqr(center)<=0.25) { projectileBlast(position()); return; }
                // The SAE parent splits at 12 blocks above center or after 20 ticks, whichever
                // comes first.
                if(cargo.equals("sae_parent")&&(getY()<=center.y+12||t>=20)){
                    releaseSaeBomblets(position()); discard(); return;
                }
                if (cargo.equals("guided")) {
                    // Guided rockets bend 18% per tick toward a velocity of 2.1 aimed at center,
                    // and detonate within 2 blocks of it.
                    Vec3 lift=center.subtract(position()).normalize();
                    setDeltaMovement(getDeltaMovement().lerp(lift.scale(2.1),0.18));
                    if(position().distanceToSqr(center)<4){projectileBlast(position());return;}
                }
                else if (poweredProjectile()&&getDeltaMovement().lengthSqr()>0.001) {
                    // Powered projectiles keep the speed they launched with, so only their
                    // direction changes under collisions or steering.
                    if(projectileSpeed<=0)projectileSpeed=getDeltaMovement().length();
                    setDeltaMovement(getDeltaMovement().normalize().scale(projectileSpeed));
                }
                // A mortar faces its actual displacement, because its velocity is recomputed from
                // the arc each tick.
                orientProjectile(cargo.equals("mortar")?position().subtract(before):getDeltaMovement());
                if (kind() == Kind.ROCKET) {
                    projectileTrail(level, before, position());
                    TracerDelivery.projectile(level, this, before, position());
                }
                // SAE bombs draw their own trail; mortars and other projectiles leave a light
                // smoke every second tick.
                if(cargo.equals("sae_parent")||cargo.equals("sae_bomblet"))SaeEffects.trail(level,this,before,position(),t);
                else if(cargo.equals("mortar")&&t%2==0)level.sendParticles(ParticleTypes.SMOKE,getX(),getY()+.25,getZ(),1,.015,.015,.015,0);
                else if (t % 2 == 0) level.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 2, 0.1, 0.1, 0.1, 0.01);
            }
            case SMOKE_MARKER -> smokeMarker(level, owner);
        }
        if (kind() == Kind.SENTRY || kind() == Kind.WHEELSON) setYBodyRot(getYRot());
        // Falling crates drift down slowly.
        if ((kind() == Kind.CRATE || kind() == Kind.JUGG_CRATE) && !onGround()) {
            // Each tick the vertical speed is replaced with a steady 0.18 fall and horizontal
            // drift is cut by 20%. Stage -1 marks the crate as still falling.
            setDeltaMovement(getDeltaMovement().multiply(0.8, 0, 0.8).add(0, -0.18, 0));
            stage(-1);
        }
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    /**
     * Adds only the vertical lift; the nominal path itself is unchanged.
     */
    public Vec3 airPosition(Vec3 nominal) { return nominal.add(0, flightLift, 0); }

    private void plannedFlight(Vec3 nominal) { flight(airPosition(nominal)); }

    /**
     * Moves the unit by teleporting, not by physics. It clamps to build height, asks
     * AircraftAirspace whether the move is allowed, keeps the destination chunk loaded, and
     * derives the pose from the step taken.
     */
    public void flight(Vec3 next) {
        if (isRemoved()) return;
        if (kind()==Kind.CRUISE) next=NativeCruiseFlight.clamp(level(),next);
        else next = new Vec3(next.x, Mth.clamp(next.y, level().getMinBuildHeight()+3, level().getMaxBuildHeight()-4), next.z);
        // Blocked airspace ends the flight; only an unfinished pass tells the operator.
        if(!crashing()&&!AircraftAirspace.movement(this,position(),next)){
            // A pass counts as finished once the unit is departing, has announced departure, a
            // precision strike is past ATTACK_END, or a VTOL is on its exit leg. Only unfinished
            // passes tell the operator that their flight was blocked.
            boolean passSurvived=departing()||departureVoiceSent
                ||kind()==Kind.PRECISION&&age-delay>PrecisionFlight.ATTACK_END||kind()==Kind.VTOL&&stage()==2;
            ServerPlayer operator=owner(); if(operator!=null&&!passSurvived)
                operator.displayClientMessage(Component.translatable("message.zalvinex.flight_blocked"),true);
            // The departure callout is skipped only for a strike-leg VTOL on its exit that already
            // has a successor.
            if(!(kind()==Kind.VTOL&&stage()==2&&vtolSuccessor!=null)) announceDeparture();
            discard(); return;
        }
        if(!level().isClientSide)TacticalRuntime.keepLoaded(this,next);
        Vec3 before=position();
        setDeltaMovement(Vec3.ZERO);
        setPos(next);
        // Yaw and pitch come from the step vector. For example, a step of (-1, 0, 0) gives yaw 90,
        // and (0, 1, 1) gives pitch -45, since negative pitch points up. A purely vertical step
        // keeps the current yaw, and a step too small to measure leaves the pose alone.
        if (independentFlightPose()) {
            Vec3 movement = next.subtract(before);
            if (movement.lengthSqr() > 1.0E-6) {
                float yaw = movement.horizontalDistanceSqr() > 1.0E-6
                    ? (float)(Math.atan2(-movement.x, movement.z) * 180.0 / Math.PI)
                    : flightYaw();
                float pitch = (float)(-Math.atan2(movement.y, movement.horizontalDistance()) * 180.0 / Math.PI);
                flightOrientation(yaw, pitch);
            }
            return;
        }
        // Other flyers only turn once the horizontal step exceeds 0.01 blocks.
        if (next.subtract(before).horizontalDistanceSqr() > 0.0001) {
            setYRot((float)(Math.atan2(-(next.x - before.x), next.z - before.z) * 180D / Math.PI));
        }
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    /**
     * On its first call it spawns the patrol successor. The patrol waits max(40,
     * SECOND_ENTRY_START - t) ticks, lives max(1, lifetime - INGRESS_TICKS), inherits research and
     * is tracked under the same radio strike. Later calls only look it up again.
     */
    private void reserveVtolPatrol(ServerPlayer owner, int t) {
        if (!(level() instanceof ServerLevel serverLevel) || owner == null) return;
        TacticalUnitEntity next = vtolSuccessor == null ? null
            : serverLevel.getEntity(vtolSuccessor) instanceof TacticalUnitEntity resolved ? resolved : null;
        // Keep the successor's entry point loaded until it can be found again.
        if (vtolSuccessor != null && next == null) {
            TacticalRuntime.keepLoaded(this, airPosition(NativeVtolFlight.secondPosition(center, heading, 0)));
        }
        if (vtolSuccessor == null) {
            int remaining=Math.max(40,NativeVtolFlight.SECOND_ENTRY_START-t);
            int patrolLife=Math.max(1,lifetime-NativeVtolFlight.INGRESS_TICKS);
            next=TacticalRuntime.spawnConfigured(owner,Kind.VTOL,position(),center,patrolLife,heading,remaining,"vtol_patrol",
                Vec3.ZERO,flightLift);
            ResearchEffects.inherit(this,next);
            next.lifetime=patrolLife;
            vtolSuccessor=next.getUUID();
            StrikeRadioReports.track(next,radioStrike);
        }
        // Runs every call, so damage taken on the exit leg carries over to the patrol, capped at
        // its max health.
        if(next!=null&&!next.isRemoved()){
            // The successor carries over this aircraft's damage.
            next.setHealth(Math.min(next.getMaxHealth(),getHealth()));
        }
    }

    private void pass(int t) {
        // A precision strike fires every third tick of its attack window unless a player is
        // controlling it.
        if (kind() == Kind.PRECISION) {
            flight(PrecisionFlight.position(center, heading, t, flightLift));
            if (isRemoved()) return;
            flightOrientation(heading, PrecisionFlight.pitch(t, flightLift));
            if (t == PrecisionFlight.ATTACK_START) TacticalRuntime.sound((ServerLevel)level(), position(), StreakSounds.AIRSTRIKE_FIRE.get(), 1F, 1F);
            if (t >= PrecisionFlight.ATTACK_START && t <= PrecisionFlight.ATTACK_END && (t - PrecisionFlight.ATTACK_START) % 3 == 0 && !TacticalRuntime.controlled(this)) {
                ServerLevel level = (ServerLevel)level();
                Vec3 origin = PrecisionCannonMount.muzzle(this);
                Vec3 direction = PrecisionCannonMount.direction(flightYaw(), flightPitch());
                // The ray reaches 640 plus flightLift / sin(15°). For example, flightLift 20 adds
                // about 77.3, for 717.3 blocks. A blast happens only when a block is hit.
                BlockHitResult hit = level.clip(new ClipContext(origin, origin.add(direction.scale(640 + flightLift / Math.sin(Math.toRadians(15)))),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                Vec3 blast = TacticalRuntime.impactPosition(hit);
                noteShot();
                TracerDelivery.shot(level, this, origin, hit.getLocation(), 1);
                if (hit.getType() != HitResult.Type.MISS) TacticalRuntime.blast(this, blast, 4F, 24F);
            }
            // The attack is reported finished at pass tick 109, and departure is called at 110.
            if (t == 109) StrikeRadioReports.attackFinished(this);
            if (t == 110) announceDeparture();
            return;
        }
        Vec3 next = AircraftFlight.passPosition(kind(), center, heading, t);
        // The remaining kinds time their events from pass tick 92. For example, pass tick 122
        // becomes t = 30, the release tick.
        t -= 92;
        Vec3 forward = Vec3.directionFromRotation(0, heading);
        plannedFlight(next);
        if (isRemoved()) return;
        setYRot(heading);
        if (kind() == Kind.STEALTH && t==42) TacticalRuntime.sound((ServerLevel)level(),position(),StreakSounds.STEALTH_FLYBY.get(),1F,1F);
        if (kind() == Kind.STEALTH && t==60) TacticalRuntime.sound((ServerLevel)level(),position(),StreakSounds.STEALTH_LEAVE.get(),0.9F,1F);
        if (t == 30) {
            if(kind()==Kind.PRECISION)TacticalRuntime.sound((ServerLevel)level(),position(),StreakSounds.AIRSTRIKE_FIRE.get(),1F,1F);
            else if (kind() == Kind.SAE) TacticalRuntime.sound((ServerLevel)level(), position(), StreakSounds.SAE_RELEASE.get(), 0.8F, 1F);
        }
        if (kind() == Kind.SAE && t == 42) TacticalRuntime.sound((ServerLevel)level(), position(),
            NativeAudio.sfx("sae21_flyby", StreakSounds.SAE_APPROACH.get()), 1F, 1F);
        if (kind() == Kind.SAE && t == 60) TacticalRuntime.sound((ServerLevel)level(), position(),
            NativeAudio.sfx("sae21_leave", StreakSounds.SAE_APPROACH.get()), 0.9F, 1F);
        if (kind() == Kind.SAE) {
            // A single parent bomb is dropped toward a point 12 blocks above the target.
            if (t == 30) {
                // The parent's velocity is 5% of the gap per tick. As a powered bomb with no
                // gravity, it covers the gap to 12 blocks above center in exactly 20 ticks,
                // matching its split rule.
                Vec3 release = position().add(0, -2, 0), target=center.add(0,12,0);
                Vec3 fallVelocity = target.subtract(release).scale(0.05);
                TacticalRuntime.spawnChild(this, Kind.BOMB, release, center, 120, heading, 0, "sae_parent", fallVelocity);
            }
            if (t == 31) StrikeRadioReports.attackFinished(this);
            if (t == 42) announceDeparture();
            return;
        }
        // Fires at t = 30, 33, … 54, nine times in all. Stealth bombs drop 2 blocks below the
        // aircraft, moving forward at 0.2 and down at 0.8.
        if (t >= 30 && t <= 56 && t % 3 == 0 ) {
            if (kind() == Kind.STEALTH || kind() == Kind.VTOL) {
                String visual = kind() == Kind.STEALTH ? "stealth" : "vtol";
                TacticalRuntime.spawnChild(this, Kind.BOMB, position().add(0, -2.0, 0), center, 140, heading, 0,
                    visual, forward.scale(0.2).add(0, -0.8, 0));
            } else {
                // Strafing shots walk along the heading across the target.
                Vec3 target = center.add(forward.scale((t - 42) * 1.8));
                target = TacticalRuntime.ground((ServerLevel)level(), target);
                Vec3 origin = position().add(0, -1.0, 0);
                TracerDelivery.shot((ServerLevel)level(), this, origin, target, 1);
                TacticalRuntime.blast(this, target, 4F, 24F);
            }
        }
        // Ends the stealth pass: the attack is reported finished and the departure callout
        // follows.
        if (t == 57) { StrikeRadioReports.attackFinished(this); announceDeparture(); }
    }

    private void delivery(int t) {
        plannedFlight(DeliveryFlight.position(center, heading, t));
        if (isRemoved()) return;
        // Crates drop at t = 65 and the departure callout comes at 135.
        if (t == 135) announceDeparture();
        if (t == 65) {
            TacticalRuntime.sound((ServerLevel)level(), position(), StreakSounds.CAREPACKAGE_RELEASE.get(), 0.8F, 1F);
            // Emergency drops release three crates side by side.
            for (int i=0; i<(cargo.equals("emergency") ? 3 : 1); i++) {
                // Emergency drops place crates at -2.7, 0 and +2.7 blocks along x from center; a
                // single drop sits at center. Each appears 2 blocks below the aircraft.
                Vec3 at=new Vec3(center.x+(i-(cargo.equals("emergency")?1:0))*2.7, getY()-2, center.z);
                // A juggernaut delivery carries "juggernaut"; otherwise the research-selected
                // package reward id becomes the crate's cargo. Crates live 6000 ticks.
                String id=cargo.equals("juggernaut") ? "juggernaut" : ResearchEffects.packageReward(this).id();
                TacticalRuntime.spawnChild(this, cargo.equals("juggernaut") ? Kind.JUGG_CRATE : Kind.CRATE,
                    at, center, 6000, heading, 0, id, Vec3.ZERO);
            }
        }
    }

    private void announceDeparture() {
        // Guarded so the attack report and departure voice are sent once per unit. The flag is
        // saved, so it also holds across a reload.
        if (departureVoiceSent) return;
        departureVoiceSent = true;
        StrikeRadioReports.attackFinished(this);
        if (radioStrike != null) StrikeRadioReports.departing(this);
        else NativeAudio.departure(owner(), NativeAudio.reward(this));
    }

    private void smokeMarker(ServerLevel level, ServerPlayer player) {
        // The marker is removed if its owner is gone or dead, the owner's entity id no longer
        // matches, or an MGB detonation is running.
        if (player == null || !player.isAlive() || player.getId() != markerOwnerEntityId || TacticalRuntime.mgbDetonating(level)) {
            discard(); return;
        }
        // Stage 0 while thrown, 1 once landed on ground or in water, and 2 after the airdrop is
        // called.
        if (stage()==0&&(onGround()||isInWater())){stage(1);markerLandedAt=age;setDeltaMovement(Vec3.ZERO);}
        if(stage()>0){
            setDeltaMovement(Vec3.ZERO);
            if(age%3==0)level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,getX(),getY()+.12,getZ(),3,.08,.15,.08,.012);
            if(stage()==1){
                // Call in the drop once the owner is free; refund the marker if the airspace is blocked or it waits too long.
                StreakReward reward = StreakReward.byId(cargo).orElse(StreakReward.CARE_PACKAGE);
                // Rechecked every landed tick. If airspace for the reward is denied, the marker
                // item is returned and the marker removed.
                if (!StreakAirspace.target(player, reward, position(), player.getYRot())) {
                    KillstreakService.giveItem(player, TacticalEquipmentItem.stack("drop_marker", reward.id()));
                    discard(); return;
                }
                // The drop is called on the first tick the owner is not busy. After 120 ticks of
                // waiting, the marker is refunded instead.
                if (!TacticalRuntime.busy(player)){stage(2);TacticalRuntime.airdrop(player,reward,position());}
                else if(age-markerLandedAt>120){KillstreakService.giveItem(player,
                    TacticalEquipmentItem.stack("drop_marker",reward.id()));discard();}
            }
        }
    }

    /**
     * Emits the landing effect once. It then advances opening only while the opener stays alive,
     * in this level and within 4 blocks (squared distance 16), showing progress as the stage
     * percent.
     */
    private void openCrate(ServerLevel level, ServerPlayer owner) {
        if (onGround() && !crateLanded) {
            crateLanded = true;
            NativeFxDelivery.emit(level, "landing", position().add(0, 0.08, 0), 1.8F);
            stage(0);
        }
        if (openingPlayer == null) {
            if (onGround()) stage(0);
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(openingPlayer);
        if (player == null || !player.isAlive() || player.level() != level || player.distanceToSqr(this) > 16.0) {
            // The opener left or died; reset the progress.
            openingPlayer = null;
            openingTicks = 0;
            stage(0);
            return;
        }
        // Players allied with the owner take 40 ticks, others 80, and the fastCrate research
        // halves either value. For example, 20 of 80 ticks shows 25%.
        int duration = owner != null && FriendlyPlayers.allied(player, owner) ? 40 : 80;
        if (ResearchEffects.fastCrate(this)) duration /= 2;
        openingTicks++;
        stage(Math.min(100, openingTicks * 100 / duration));
        if (openingTicks % 10 == 0) player.displayClientMessage(Component.translatable("message.zalvinex.capture", stage()), true);
        if (openingTicks >= duration) {
            // A juggernaut crate equips the opener; other crates grant the reward in cargo,
            // falling back to UAV when the id is unknown.
            boolean retrieved = kind()==Kind.JUGG_CRATE
                ? TacticalRuntime.equipJuggernaut(player)
                : KillstreakService.grantBonus(player, StreakReward.byId(cargo).orElse(StreakReward.UAV));
            if (!retrieved) {
                // Keep the crate when its contents could not be granted.
                openingPlayer = null; openingTicks = 0; stage(0); return;
            }
            TacticalRuntime.sound(level, position(), StreakSounds.CAREPACKAGE_RETRIEVE.get(), 0.8F, 1F);
            discard();
        }
    }

    /** Extra weapon range from flight lift above the unit's base altitude. */
    public double targetingLift() {
        // Only overwatch (base 30) and VTOL (base 34) get extra range; other kinds compute a
        // negative value and get 0. For example, a VTOL with flightLift 20 flying 44 above center
        // gets min(20, 10) = 10.
        double airborne = kind() == Kind.OVERWATCH ? 30 : kind() == Kind.VTOL ? 34 : Double.POSITIVE_INFINITY;
        return Math.max(0, Math.min(flightLift, getY() - center.y - airborne));
    }

    /**
     * Keeps or picks a target, turns the aim toward it at a limited rate, builds a lock, and fires
     * once the lock has matured, the shot timer has elapsed and any burst pause is over. The VTOL
     * fire-control research raises range by half, fires every tick without bursts, turns at 10°
     * per tick and needs only 3 lock ticks.
     */
    private void automaticFire(double range, int interval, float damage, boolean incendiary) {
        boolean fireControl = kind() == Kind.VTOL && ResearchEffects.has(this, "vtol_jet.fire_control");
        if (fireControl) { range *= 1.5; interval = 1; burstPauseUntil = 0; }
        if (kind()==Kind.SENTRY&&ResearchEffects.has(this,"sentry_gun.heavy")) damage *= 1.5F;
        ServerPlayer owner = owner();
        if (owner == null || isRemoved()) return;
        // A target that fails any check drops the whole lock state, so a new target starts from
        // zero.
        if (!validAutomaticTarget(trackedTarget, owner, range)) {
            trackedTarget = null; lockTicks = 0; burstShots = 0; targetLockAnnounced = false;
        }
        if (trackedTarget == null) {
            trackedTarget = TacticalRuntime.nearest(this, range, kind()==Kind.SENTRY);
            // A freshly acquired target cannot be shot for at least 4 ticks.
            if (trackedTarget != null){lockTicks=0;burstShots=0;shotAt=Math.max(shotAt,age+4);}
        }
        if (trackedTarget == null) {
            // Idle sweep around the heading.
            float idle = heading + (float)Math.sin((age - delay) * 0.025) * 55;
            aim(Mth.approachDegrees(aimYaw(), idle, 2), Mth.approachDegrees(aimPitch(), 0, 2)); return;
        }
        // Aims at 68% of the target's height. A wheelson measures from its gun mount, other units
        // from the eye.
        Vec3 target=trackedTarget.position().add(0,trackedTarget.getBbHeight()*0.68,0), origin=
            kind()==Kind.WHEELSON?WheelsonMount.muzzle(this,aimYaw(),aimPitch()):getEyePosition();
        Vec3 to=target.subtract(origin);
        float desiredYaw=(float)(Math.atan2(-to.x,to.z)*180D/Math.PI);
        float desiredPitch=(float)(-Math.atan2(to.y,to.horizontalDistance())*180D/Math.PI);
        float turn=switch(kind()){case VTOL->2.8F;case SENTRY->4.5F;case WHEELSON->4F;default->3.2F;};
        if(fireControl)turn=10F;
        float yaw=Mth.approachDegrees(aimYaw(),desiredYaw,turn), pitch=Mth.approachDegrees(aimPitch(),desiredPitch,3);
        aim(yaw,pitch);
        // Lock builds while on target and decays when off it.
        boolean locked=Math.abs(Mth.wrapDegrees(desiredYaw-yaw))<=4&&Math.abs(desiredPitch-pitch)<=4;
        lockTicks=locked?Math.min(40,lockTicks+1):Math.max(0,lockTicks-2);
        int mature=(kind()==Kind.SENTRY||kind()==Kind.WHEELSON)?12:18;
        if (fireControl) mature = 3;
        if(kind()==Kind.SENTRY&&lockTicks>=mature&&!targetLockAnnounced){
            targetLockAnnounced=true; TacticalRuntime.sound((ServerLevel)level(),position(),StreakSounds.SENTRY_LOCK.get(),0.55F,1F);
        }
        if (lockTicks >= mature && age >= shotAt && age >= burstPauseUntil) {
            float spread = kind() == Kind.SENTRY ? 1.1F : kind() == Kind.WHEELSON ? 1.4F : 1.8F;
            // Each shot is scattered randomly by up to ±spread degrees on each axis: 1.1 for
            // sentries, 1.4 for wheelsons and 1.8 for the rest.
            Vec3 look = Vec3.directionFromRotation(aimPitch() + (random.nextFloat() - 0.5F) * spread * 2,
                    aimYaw() + (random.nextFloat() - 0.5F) * spread * 2);
            shotAt = age + interval;
            if (kind()==Kind.WHEELSON) TacticalRuntime.explosiveFire(this,WheelsonMount.muzzle(this,yaw,pitch),look,range,damage,2F,6F);
            else if (kind()==Kind.VTOL && ResearchEffects.has(this, "vtol_jet.hercules"))
                TacticalRuntime.explosiveFire(this, getEyePosition(), look, range + targetingLift(), 8F, 3F, 12F);
            else {
                TacticalRuntime.fire(this, getEyePosition(), look, range + targetingLift(), damage, incendiary);
            }
            // Bursts last 8 shots for VTOLs, 7 for sentries and 6 otherwise, followed by a 14-tick
            // (sentry) or 20-tick pause. Fire control and the continuous-sentry research skip the
            // pause.
            int barrel=kind()==Kind.VTOL?8:kind()==Kind.SENTRY?7:6;
            if(++burstShots>=barrel&&!fireControl&&!(kind()==Kind.SENTRY&&ResearchEffects.has(this,"sentry_gun.continuous"))){
                burstShots=0;burstPauseUntil=age+(kind()==Kind.SENTRY?14:20);
                lockTicks=Math.max(mature-4,0); // keep most of the lock through the pause between bursts
            }
        }
    }

    private boolean validAutomaticTarget(LivingEntity candidate, ServerPlayer owner, double range) {
        // A target must be in this level, be an enemy of the owner, and be within range.
        if (candidate == null || candidate.level() != level() || !TacticalRuntime.enemy(owner, candidate)
            || !TacticalRuntime.inTargetRange(this, candidate, range)) return false;
        // Sentries only engage targets in front of their heading.
        if (kind()==Kind.SENTRY && candidate.position().subtract(position()).multiply(1,0,1).normalize()
            .dot(Vec3.directionFromRotation(0,heading))<0) return false;
        // Both the target's eye and its 68%-height aim point must be visible, so targets that are
        // half covered are rejected.
        return TacticalRuntime.clear(level(), getEyePosition(), candidate.getEyePosition(), this)
            && TacticalRuntime.clear(level(), getEyePosition(), candidate.position().add(0, candidate.getBbHeight()*0.68, 0), this);
    }

    /**
     * Powered projectiles fly without gravity at a constant speed: mortar and SAE-parent bombs,
     * plus guided, 105mm, helicopter and VTOL rockets.
     */
    private boolean poweredProjectile(){return kind()==Kind.BOMB&&(cargo.equals("sae_parent")||cargo.equals("mortar"))||kind()==Kind.ROCKET&&(cargo.equals("guided")||cargo.equals("105mm")||cargo.equals("helo_rocket")||cargo.equals("vtol_rocket"));}

    /** Spreads 19 bomblets in a sunflower pattern over the cluster radius around the ground below the release point. */
    private void releaseSaeBomblets(Vec3 release){
        // Nothing is released without a server level and an owner. The pattern is centred on the
        // ground below the release point and rotated by a random starting angle.
        if(!(level() instanceof ServerLevel serverLevel) || owner() == null) return; Vec3 center=TacticalRuntime.ground(serverLevel,release);
        double angle=serverLevel.random.nextDouble() * Math.PI * 2; SaeEffects.release(serverLevel,this,release);
        for(int i=0;i<19;i++){
            // The radius grows with sqrt(i / 18): bomblet 0 falls at the centre, bomblet 9 about
            // 5.3 blocks out and bomblet 18 at the full 7.5.
            double radius = i == 0 ? 0 : Math.sqrt(i / 18D) * SAE_CLUSTER_RADIUS,
                bombAngle = angle + i * 2.399963229728653;
            Vec3 target = TacticalRuntime.ground(serverLevel, center.add(Math.cos(bombAngle) * radius, 0,
                    Math.sin(bombAngle) * radius)),
                    origin = release.add((serverLevel.random.nextDouble() - 0.5) * 0.6, 0,
                            (serverLevel.random.nextDouble() - 0.5) * 0.6),
                    delta = target.subtract(origin);
            // The horizontal speed covers the gap in about 10 ticks. The vertical speed is never
            // slower than 0.3 downward; for example, a 20-block drop gives -1.6.
            Vec3 velocity = new Vec3(delta.x / 10, Math.min(-0.3, delta.y / 10 + 0.4), delta.z / 10);
            TacticalRuntime.spawnChild(this, Kind.BOMB, origin, center, 100, heading, 0, "sae_bomblet", velocity);
        }
    }

    /**
     * Ignores near-zero motion so a stopped projectile keeps its last facing. Otherwise it uses
     * the same yaw and pitch formula as flight.
     */
    private void orientProjectile(Vec3 motion){if(motion.lengthSqr()<=0.001)return;setYRot((float)(Math.atan2(-motion.x,motion.z)*180D/Math.PI));setXRot((float)(-Math.atan2(motion.y,motion.horizontalDistance())*180D/Math.PI));yBodyRot=getYRot();yHeadRot=getYRot();}

    /** Nearest block or enemy hit along the path from start to end, or null. */
    private Vec3 projectileImpact(ServerLevel level, Vec3 start, Vec3 end) {
        // Penetrating ordnance skips ray tests and bursts only on contact or on its cargo rule.
        if (ResearchOrdnance.penetrates(this)) return null;
        if(start.distanceToSqr(end)<1e-5)return null;
        // Fluids count as hits, so projectiles burst on water surfaces. The block hit point is
        // pushed 0.12 out of the struck face.
        BlockHitResult terrain=level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,this));
        // Back off slightly from the struck face.
        Vec3 best=terrain.getType()==HitResult.Type.MISS?null
            :terrain.getLocation().add(Vec3.atLowerCornerOf(terrain.getDirection().getNormal()).scale(0.12));
        double bestDistance=terrain.getType()==HitResult.Type.MISS?start.distanceToSqr(end)
            :start.distanceToSqr(terrain.getLocation());
        ServerPlayer operator=owner();
        // Enemy entities whose intercept is closer than the block hit replace it, so the nearest
        // obstacle wins. With no owner, only blocks are tested.
        if(operator!=null)for(Entity target:StreakCombat.targets(level,operator,this,
            new AABB(start,end).inflate(.4),false)){
            Optional<Vec3> hit=StreakCombat.intercept(target,start,end,.2);
            if(hit.isPresent()&&start.distanceToSqr(hit.get())<bestDistance){bestDistance=start.distanceToSqr(hit.get());best=hit.get();}
        }
        return best;
    }

    /** Blast radius and damage per cargo type. */
    private void projectileBlast(Vec3 at){
        // The SAE parent never explodes itself; it splits into bomblets at the impact point.
        if(cargo.equals("sae_parent")){releaseSaeBomblets(at);discard();return;}
        float radius,damage;
        switch(cargo){case "sae"->{radius=10F;damage=80F;}case "sae_bomblet"->{radius=SAE_BLAST_RADIUS;damage=SAE_BLAST_DAMAGE;}
            case "mortar"->{radius=MortarStrikeFlight.BLAST_RADIUS;damage=MortarStrikeFlight.BLAST_DAMAGE;} case "stealth"->{radius=12;damage=100;}
            case "vtol","vtol_rocket"->{radius=7;damage=55;}case "105mm"->{radius=10;damage=100;}
            case "helo_rocket"->{radius=6;damage=60;}case "guided"->{radius=8;damage=55;}
            // Unlisted cargos fall back to radius 6 for rockets or 5 for bombs, with damage 32.
            default->{radius=kind()==Kind.ROCKET?6:5;damage=32;}}
        TacticalRuntime.blast(this,at,radius,damage);discard();
    }

    /** Flame and smoke along the rocket's path, sent to the owner and to nearby players. */
    private void projectileTrail(ServerLevel level, Vec3 start, Vec3 end) {
        // When AircraftFireEffects handles the trail, this fallback is skipped.
        if (AircraftFireEffects.projectileTrail(this, start, end)) return;
        // The trail starts a little behind the rocket, further back for stage 10 rockets.
        Vec3 tail = getDeltaMovement().normalize().scale(stage() == 10 ? -0.7090918 : -0.5);
        // Samples are one per 0.65 blocks travelled, clamped to 2–8. For example, a 3.2-block step
        // gives ceil(4.92) = 5.
        int samples = Mth.clamp((int)Math.ceil(start.distanceTo(end) / 0.65), 2, 8);
        for(int i=0;i<samples;i++){Vec3 p=start.lerp(end,(i+1.0)/samples).add(tail);for(ServerPlayer player:level.players()){
            // Sent to the owner and to players within 192 blocks of each point, using the
            // long-distance flag.
            if(player==owner()||player.position().distanceToSqr(p)<192*192){
                level.sendParticles(player,ParticleTypes.FLAME,true,p.x,p.y,p.z,2,0.05,0.05,0.05,0.006);
                if(i%2==0)level.sendParticles(player,ParticleTypes.SMOKE,true,p.x,p.y,p.z,1,0.06,0.06,0.06,0.01);
            }}}
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("UnitKind", kind().ordinal());
        if (ownerId != null) tag.putUUID("Operator", ownerId);
        if (kind() == Kind.VTOL) {
            // Format marker so older VTOL saves can be migrated on load.
            tag.putInt("VtolFlightFormat", 3);
            if(vtolSuccessor!=null)tag.putUUID("VtolSuccessor",vtolSuccessor);
        }
        tag.putDouble("TargetX", center.x); tag.putDouble("TargetY", center.y); tag.putDouble("TargetZ", center.z);
        tag.putFloat("Heading", heading); tag.putInt("Age", age); tag.putInt("Life", lifetime);
        tag.putInt("Delay", delay); tag.putString("Cargo", cargo); tag.putBoolean("Auto", autopilot);
        tag.putBoolean("RemotePrecision",remotePrecision());
        tag.putInt("Rockets", rockets); tag.putInt("UnitStage", stage()); tag.putInt("NextShot", shotAt);
        tag.putDouble("ProjectileSpeed", projectileSpeed); tag.putInt("FlightLift",flightLift); tag.putFloat("FlightYaw", flightYaw());
        tag.putFloat("FlightPitch", flightPitch()); tag.putBoolean("Departing", departing());
        tag.putInt("DepartureAge", departureAge);
        tag.putFloat("DepartureYaw", departureYaw); tag.putFloat("DeparturePitch", departurePitch);
        tag.putDouble("DepartureX", departureStart.x); tag.putDouble("DepartureY", departureStart.y);
        tag.putDouble("DepartureZ", departureStart.z); tag.putBoolean("DepartureVoiceSent", departureVoiceSent);
        tag.putInt("MarkerOwnerEntityId", markerOwnerEntityId); tag.putInt("MarkerLandedAt", markerLandedAt);
        tag.putBoolean("CrateLanded", crateLanded);
        tag.putInt("ClusterPlantedAt", clusterPlantedAt); tag.putInt("ClusterReleased", clusterReleased);
        tag.put("ResearchNodes", ResearchCatalog.saveNodes(researchUpgrades));
        tag.putString("ResearchSource", researchSource);
        tag.putInt("ResearchStarted",researchStarted);
        tag.putInt("ResearchSonicRounds",researchSonicRounds);
        tag.putInt("ResearchMineGeneration",researchMineGeneration);
        if(jammedMotion!=null){tag.putDouble("ResearchResumeX",jammedMotion.x);tag.putDouble("ResearchResumeY",jammedMotion.y);tag.putDouble("ResearchResumeZ",jammedMotion.z);}
        if(delayedMotion!=null){tag.putDouble("LaunchX",delayedMotion.x);tag.putDouble("LaunchY",delayedMotion.y);tag.putDouble("LaunchZ",delayedMotion.z);}
        AircraftCrash.save(this, tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        researchUpgrades = ResearchCatalog.loadNodes(tag.getList("ResearchNodes", CompoundTag.TAG_STRING));
        researchSource = tag.getString("ResearchSource");
        researchStarted=tag.contains("ResearchStarted")?tag.getInt("ResearchStarted"):-1;
        researchSonicRounds=Math.clamp(tag.getInt("ResearchSonicRounds"),0,7);
        researchMineGeneration=Math.clamp(tag.getInt("ResearchMineGeneration"),0,1);
        if(tag.contains("ResearchResumeX"))jammedMotion=new Vec3(tag.getDouble("ResearchResumeX"),tag.getDouble("ResearchResumeY"),tag.getDouble("ResearchResumeZ"));
        // Clamped to 0 through the world's build-height span.
        flightLift = Mth.clamp(tag.getInt("FlightLift"), 0, level().getMaxBuildHeight() - level().getMinBuildHeight());
        kind(Kind.values()[Mth.clamp(tag.getInt("UnitKind"), 0, Kind.values().length - 1)]);
        if (tag.hasUUID("Operator")) ownerId = tag.getUUID("Operator");
        center = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        heading = tag.getFloat("Heading"); age = tag.getInt("Age"); lifetime = Math.max(1, tag.getInt("Life"));
        delay = tag.getInt("Delay"); cargo = tag.getString("Cargo"); remotePrecision(tag.getBoolean("RemotePrecision"));
        // A mortar with penetrating research runs without collision on the server.
        if(kind()==Kind.BOMB&&cargo.equals("mortar"))noPhysics=!level().isClientSide&&ResearchOrdnance.penetrates(this);
        autopilot = tag.getBoolean("Auto"); rockets = tag.getInt("Rockets"); stage(tag.getInt("UnitStage"));
        // Migrate non-departing VTOL saves written before format 2.
        shotAt = tag.getInt("NextShot"); if (kind()==Kind.VTOL&&tag.getInt("VtolFlightFormat")<2&&!tag.getBoolean("Departing")) {
            // A stage 1 VTOL becomes a patrol: its age is rebased so the ticks past SOURCE_TICKS
            // continue after SECOND_INGRESS_TICKS of patrol ingress, and its delay is cleared. Any
            // other stage only gets its lifetime shifted by the difference in ingress time.
            if (stage()==1) {
                cargo = "vtol_patrol";
                age = Math.max(0, age - delay - NativeVtolFlight.SOURCE_TICKS) + NativeVtolFlight.SECOND_INGRESS_TICKS;
                lifetime = Math.max(age + 1, lifetime - NativeVtolFlight.SOURCE_TICKS
                    + NativeVtolFlight.SECOND_INGRESS_TICKS);
                delay = 0;
            } else lifetime += NativeVtolFlight.INGRESS_TICKS - NativeVtolFlight.SOURCE_TICKS;
        }
        // A patrol still waiting is restored to the hidden -12 stage.
        if (vtolPatrol() && age < delay) stage(-12);
        if(tag.hasUUID("VtolSuccessor"))vtolSuccessor=tag.getUUID("VtolSuccessor");
        // Reposition non-departing patrols saved before format 3 onto the current flight path.
        if(vtolPatrol()&&tag.getInt("VtolFlightFormat")<3&&!tag.getBoolean("Departing")){
            Vec3 migrated=airPosition(NativeVtolFlight.secondPosition(center,heading,Math.max(0,age-delay)));
            setPos(migrated.x,Mth.clamp(migrated.y,level().getMinBuildHeight()+3,level().getMaxBuildHeight()-4),migrated.z);
            setOldPosAndRot();
        }
        // Projectile stages are rebuilt from cargo: negative while waiting, positive after launch.
        if(kind()==Kind.BOMB&&cargo.equals("mortar"))stage(age<delay?-3:3);
        if(kind()==Kind.BOMB&&cargo.equals("stealth"))stage(age<delay?-6:6);
        // Rockets show 8 for 105mm, 10 for VTOL rockets and 7 otherwise.
        if(kind()==Kind.ROCKET)stage(cargo.equals("105mm")?8:cargo.equals("vtol_rocket")?10:7);
        if(kind()==Kind.PRECISION&&age<delay)stage(-9);
        setDiscardFriction(poweredProjectile());
        projectileSpeed = tag.getDouble("ProjectileSpeed");
        if(tag.contains("LaunchX"))delayedMotion=new Vec3(tag.getDouble("LaunchX"),tag.getDouble("LaunchY"),tag.getDouble("LaunchZ"));
        // Targeting state is not saved, so turrets reacquire and rebuild their lock after loading.
        trackedTarget = null; lockTicks = 0; burstShots = 0; burstPauseUntil = 0; targetLockAnnounced = false;
        // Missing pose keys fall back to the entity's own rotations.
        if(independentFlightPose())flightOrientation(tag.contains("FlightYaw")?tag.getFloat("FlightYaw"):getYRot(),
            tag.contains("FlightPitch")?tag.getFloat("FlightPitch"):getXRot());
        // The clock is rebuilt from age and delay the same way tick writes it.
        if(AircraftFlight.aircraft(kind())) entityData.set(NATIVE_CLOCK,
            kind()==Kind.VTOL?NativeVtolFlight.animationClock(vtolPatrol(),age-delay):Math.max(0,age-delay));
        entityData.set(DEPARTING, tag.getBoolean("Departing")); departureAge = tag.getInt("DepartureAge");
        departureYaw = tag.getFloat("DepartureYaw"); departurePitch = tag.getFloat("DeparturePitch");
        departureStart = new Vec3(tag.getDouble("DepartureX"), tag.getDouble("DepartureY"), tag.getDouble("DepartureZ"));
        departureVoiceSent = tag.getBoolean("DepartureVoiceSent");
        markerOwnerEntityId = tag.getInt("MarkerOwnerEntityId"); markerLandedAt = tag.getInt("MarkerLandedAt");
        // Without a saved flag, a crate already on the ground counts as landed, so no second
        // landing effect is emitted.
        crateLanded = tag.contains("CrateLanded") ? tag.getBoolean("CrateLanded") : onGround();
        clusterPlantedAt = tag.contains("ClusterPlantedAt") ? tag.getInt("ClusterPlantedAt") : -1;
        clusterReleased = Mth.clamp(tag.getInt("ClusterReleased"), 0, 4);
        if (kind() == Kind.CLUSTER && clusterPlantedAt >= 0) setNoGravity(true);
        // A departing VTOL's clock counts exit ticks, matching what tick writes during departure.
        if (departing() && kind()==Kind.VTOL) entityData.set(NATIVE_CLOCK, Math.max(0, age-departureAge));
        AircraftCrash.load(this, tag);
    }
}
