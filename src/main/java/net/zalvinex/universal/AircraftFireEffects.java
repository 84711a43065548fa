/*
 * Turns the weapon fire, rocket launches, rocket flight and impacts of tactical units into
 * server-side sound packets and named FX emissions. Each entry point chooses a role string from
 * the unit's kind, cargo, weapon index or impact radius. It either prefixes that string with
 * "aircraft25_" and passes it to NativeFxDelivery.emit, or resolves a sound and sends a
 * SupportSoundPayload to each player. The only shared state is LAST_BRASS, which shot reads and
 * writes. Every effect method does nothing unless the unit is on a server level.
 */
package net.zalvinex.universal;

import java.util.Map;
import java.util.WeakHashMap;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.audio.SupportSoundPayload;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Audio and FX for helicopter and gunship fire, rockets and impacts. */
public final class AircraftFireEffects {
    /**
     * Weak keys let despawned units fall out of the map without explicit removal; each value is
     * the game tick of that unit's last brass emission.
     */
    private static final Map<TacticalUnitEntity, Long> LAST_BRASS = new WeakHashMap<>();

    private AircraftFireEffects() {
    }

    /** Maps an emitting unit to its weapon and plays the shot effects; returns false if unhandled. */
    public static boolean shot(Entity entity, Vec3 muzzle, float weaponProbeDamage) {
        if (!(entity instanceof TacticalUnitEntity unit)) {
            return false;
        }
        // Weapon codes are -1 for the chopper, 0 or 1 for the gunship (1 only when the probe
        // damage is exactly zero) and -2 for unhandled. Because && binds tighter than ?:, a VTOL
        // maps to 0 only with the "vtol_jet.hercules" research; without it, and for any other
        // kind, the result is -2.
        int weapon = unit.kind() == TacticalUnitEntity.Kind.CHOPPER ? -1
                : unit.kind() == TacticalUnitEntity.Kind.GUNSHIP ? weaponProbeDamage == 0F ? 1 : 0
                : unit.kind() == TacticalUnitEntity.Kind.VTOL
                && ResearchEffects.has(unit, "vtol_jet.hercules") ? 0 : -2;
        return weapon != -2 && shot(unit, muzzle, weapon);
    }

    /**
     * Returns false only off a server level. Any weapon value above 1 takes the gunship105 sound
     * and gets no muzzle FX.
     */
    public static boolean shot(TacticalUnitEntity unit, Vec3 muzzle, int weapon) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        String role = weapon < 0 ? "chopper_shot"
                : weapon == 0 ? "gunship25_shot"
                : weapon == 1 ? "gunship40_shot" : "gunship105_shot";
        for (ServerPlayer player : level.players()) {
            // A player counts as local only while they own the unit and are controlling it; they
            // get the non-"_npc" sound placed at their own view origin at volume 0.58, while
            // everyone else gets 0.55 at the muzzle.
            boolean local = player == unit.owner() && TacticalRuntime.controlled(unit);
            // Non-local players more than 512 blocks from the muzzle are skipped, compared squared
            // (262144) to avoid a square root; the local player is never skipped.
            if (!local && RemoteViewSubscriptions.origin(player).distanceToSqr(muzzle) > 512D * 512D) {
                continue;
            }
            SoundEvent sound = NativeAudio.sfx(local ? role : role + "_npc",
                    StreakSounds.SHOT.get());
            Vec3 source = local ? RemoteViewSubscriptions.origin(player) : muzzle;
            StreakNetwork.send(player, new SupportSoundPayload(level.dimension().location(),
                    sound.getLocation(), source.x, source.y, source.z, local ? 0.58F : 0.55F,
                    1F, 512F));
        }
        // Null for weapon values above 1, so 105 shots emit no muzzle flash; weapon 1 uses scale
        // 1.4 and the others 0.8.
        String muzzleProfile = weapon < 0 ? "apache_muzzle"
                : weapon == 0 ? "gunship25_muzzle"
                : weapon == 1 ? "gunship40_muzzle" : null;
        if (muzzleProfile != null) {
            NativeFxDelivery.emit(level, "aircraft25_" + muzzleProfile, muzzle,
                    weapon == 1 ? 1.4F : 0.8F);
        }
        // Helicopter brass is emitted at most once every six ticks per unit.
        if (weapon < 0) {
            long now = level.getGameTime();
            // The default of now - 6 makes the first shot's difference exactly 6, so a unit's
            // first shot always drops brass; after brass at tick 100, shots at ticks 101 to 105
            // drop none.
            if (now - LAST_BRASS.getOrDefault(unit, now - 6L) >= 6L) {
                LAST_BRASS.put(unit, now);
                NativeFxDelivery.emit(level, "aircraft25_apache_brass", muzzle, 0.4F);
            }
        }
        return true;
    }

    /**
     * Rocket spawn point: half a block below the unit, 1.65 blocks along its flight direction and
     * 1.4 blocks to one side of a horizontal right vector built from yaw + 90. An even rocket
     * count gives side -1 and an odd one gives +1, so the pod alternates as the count changes.
     */
    public static Vec3 rocketMount(TacticalUnitEntity unit) {
        Vec3 forward = Vec3.directionFromRotation(unit.flightPitch(), unit.flightYaw());
        Vec3 right = Vec3.directionFromRotation(0F, unit.flightYaw() + 90F);
        double side = (unit.rockets & 1) == 0 ? -1.0D : 1.0D;
        return unit.position().add(0.0D, -0.5D, 0.0D)
                .add(forward.scale(1.65D)).add(right.scale(side * 1.4D));
    }

    /**
     * Only "helo_rocket" and "105mm" cargo have launch FX; any other cargo emits nothing.
     */
    public static void rocketLaunch(TacticalUnitEntity projectile) {
        if (!(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        if (projectile.cargo.equals("helo_rocket")) {
            NativeFxDelivery.emit(level, "aircraft25_apache_launch", projectile.position(), 0.8F);
        } else if (projectile.cargo.equals("105mm")) {
            NativeFxDelivery.emit(level, "aircraft25_gunship105_trail", projectile.position(), 0.55F);
        }
    }

    /**
     * Returns true for the two trail cargos even on ticks where nothing is emitted, so the caller
     * knows the trail is handled.
     */
    public static boolean projectileTrail(TacticalUnitEntity unit, Vec3 from, Vec3 to) {
        String role = unit.cargo.equals("helo_rocket") ? "apache_trail"
                : unit.cargo.equals("105mm") ? "gunship105_trail" : null;
        if (role == null || !(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        // + binds tighter than &, so this tests the parity of (time + id). Each projectile emits
        // on every other tick, and projectiles whose ids differ in parity take turns.
        if ((level.getGameTime() + unit.getId() & 1L) == 0L) {
            Vec3 direction = to.subtract(from).normalize();
            // The puff sits 0.65 blocks behind the newer position along the direction of travel;
            // if from equals to, normalize yields a zero vector and the puff sits at to.
            Vec3 engine = to.subtract(direction.scale(0.65D));
            NativeFxDelivery.emit(level, "aircraft25_" + role, engine, 0.7F);
        }
        return true;
    }

    public static boolean impact(TacticalUnitEntity unit, Vec3 center, float radius) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        String role;
        // Rocket cargos choose a water or ground variant. Gun hits count only with a radius of at
        // most 5, from a chopper, a gunship or a VTOL with the hercules research (&& binds tighter
        // than ||, so the research test applies only to VTOL). Anything else returns false.
        if (unit.kind() == TacticalUnitEntity.Kind.ROCKET
                && unit.cargo.equals("helo_rocket")) {
            role = water(level, center) ? "apache_water" : "apache_impact";
        } else if (unit.kind() == TacticalUnitEntity.Kind.ROCKET
                && unit.cargo.equals("105mm")) {
            role = water(level, center) ? "gunship105_water" : "gunship105_impact";
        } else if ((unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                || unit.kind() == TacticalUnitEntity.Kind.GUNSHIP
                || unit.kind() == TacticalUnitEntity.Kind.VTOL
                && ResearchEffects.has(unit, "vtol_jet.hercules")) && radius <= 5F) {
            // Only gunship hits with a radius above 3 use "40": radius 4 gives "40_…" and radius 3
            // gives "25_…". The 40 set has no glass variant, so glass falls back to "gen".
            String caliber = unit.kind() == TacticalUnitEntity.Kind.GUNSHIP
                    && radius > 3F ? "40" : "25";
            String surface = surface(level, center);
            if (caliber.equals("40") && surface.equals("glass")) {
                surface = "gen";
            }
            role = caliber + "_" + surface;
        } else {
            return false;
        }
        // The FX scale is the radius capped at 12.
        NativeFxDelivery.emit(level, "aircraft25_" + role, center, Math.min(12F, radius));
        return true;
    }

    /**
     * Tests the block containing the point and the block below it, so an impact just above a water
     * surface still counts as water.
     */
    private static boolean water(ServerLevel level, Vec3 position) {
        BlockPos pos = BlockPos.containing(position);
        return level.getFluidState(pos).is(FluidTags.WATER)
                || level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /**
     * The first matching rule wins, in this order: water, log or plank tags, then substrings of
     * the block's registry path. A path containing both "glass" and "iron" is therefore glass.
     * When the point is in air, the block below it is classified instead.
     */
    private static String surface(ServerLevel level, Vec3 position) {
        if (water(level, position)) {
            return "water";
        }
        BlockPos pos = BlockPos.containing(position);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            state = level.getBlockState(pos.below());
        }
        String key = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
            return "wood";
        }
        if (key.contains("glass")) {
            return "glass";
        }
        if (key.contains("iron") || key.contains("copper") || key.contains("gold")
                || key.contains("netherite") || key.contains("anvil")) {
            return "metal";
        }
        if (state.is(BlockTags.DIRT) || key.contains("sand")
                || key.contains("mud") || key.contains("gravel")) {
            return "dirt";
        }
        return "gen";
    }
}
