/*
 * Server-side sound and particle effects for tactical-unit aircraft: gun shots, rocket launches,
 * rocket trails and impacts. The entity overload of shot turns the shooter's kind into a weapon
 * index and hands off to the index overload, which sends a sound packet to each nearby player and
 * emits a muzzle effect. Chopper shots also emit brass, limited per entity by the shared
 * LAST_BRASS map. impact builds an effect role from cargo, or from kind, strength and the block
 * surface at the hit point. Every public method does nothing and returns false or void when not on
 * a ServerLevel.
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

/** Aircraft fire triggers. */
public final class AircraftFireEffects {
    /**
     * Game tick of the last brass emission for each chopper; weak keys let an entry go once its
     * entity is otherwise unreachable.
     */
    private static final Map<TacticalUnitEntity, Long> LAST_BRASS = new WeakHashMap<>();

    private AircraftFireEffects() {
    }

    /** Chopper fire maps to weapon -1; gunship fire maps to 1 without direct damage, otherwise 0. */
    public static boolean shot(Entity shooter, Vec3 muzzle, float directDamage) {
        if (!(shooter instanceof TacticalUnitEntity entity)) {
            return false;
        }
        // Example: a gunship with directDamage 0 gets 1 (the 40 role), with 4.5 gets 0 (the 25
        // role); any kind other than chopper or gunship gets -2 and is rejected below.
        int weapon = entity.kind() == TacticalUnitEntity.Kind.CHOPPER ? -1
                : entity.kind() == TacticalUnitEntity.Kind.GUNSHIP
                ? (directDamage == 0.0F ? 1 : 0)
                : -2;
        return weapon != -2 && shot(entity, muzzle, weapon);
    }

    public static boolean shot(TacticalUnitEntity entity, Vec3 muzzle, int weapon) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        // Any weapon index above 1 falls through to the 105 sound, and later to no muzzle profile.
        String role = weapon < 0 ? "chopper_shot"
                : weapon == 0 ? "gunship25_shot" : weapon == 1 ? "gunship40_shot" : "gunship105_shot";
        for (ServerPlayer player : level.players()) {
            // A local player is the owner while controlling the unit; they hear the shot at their
            // own view origin and skip the distance check.
            boolean local = player == entity.owner() && TacticalRuntime.controlled(entity);
            // Comparing against 512 squared (262144) avoids a square root; non-local players more
            // than 512 blocks away get no packet.
            if (!local && RemoteViewSubscriptions.origin(player).distanceToSqr(muzzle) > 512.0D * 512.0D) {
                continue;
            }
            SoundEvent sound = NativeAudio.sfx(local ? role : role + "_npc", StreakSounds.SHOT.get());
            Vec3 source = local ? RemoteViewSubscriptions.origin(player) : muzzle;
            StreakNetwork.send(player, new SupportSoundPayload(
                    level.dimension().location(), sound.getLocation(),
                    source.x, source.y, source.z, local ? 0.58F : 0.55F, 1.0F, 512.0F));
        }
        String profile = weapon < 0 ? "apache_muzzle"
                : weapon == 0 ? "gunship25_muzzle" : weapon == 1 ? "gunship40_muzzle" : null;
        if (profile != null) {
            // The 40 muzzle is scaled 1.4, the chopper and 25 muzzles 0.8.
            NativeFxDelivery.emit(level, "aircraft25_" + profile, muzzle, weapon == 1 ? 1.4F : 0.8F);
        }
        if (weapon < 0) {
            long now = level.getGameTime();
            // A missing entry defaults to now minus 6, so an entity's first shot always drops
            // brass; after that, at most once per 6 ticks (brass at 100, skipped at 103, brass
            // again at 106).
            if (now - LAST_BRASS.getOrDefault(entity, now - 6L) >= 6L) {
                LAST_BRASS.put(entity, now);
                NativeFxDelivery.emit(level, "aircraft25_apache_brass", muzzle, 0.4F);
            }
        }
        return true;
    }

    /** Returns the rocket rail position; the side alternates with the rocket count. */
    public static Vec3 rocketMount(TacticalUnitEntity aircraft) {
        Vec3 forward = Vec3.directionFromRotation(aircraft.flightPitch(), aircraft.flightYaw());
        Vec3 right = Vec3.directionFromRotation(0.0F, aircraft.flightYaw() + 90.0F);
        // An even rocket count gives -1 and an odd count +1 along the yaw+90 direction, so
        // consecutive counts alternate rails 1.4 blocks to each side, 1.65 ahead and 0.5 below the
        // aircraft.
        double side = (aircraft.rockets & 1) == 0 ? -1.0D : 1.0D;
        return aircraft.position().add(0.0D, -0.5D, 0.0D).add(forward.scale(1.65D)).add(right.scale(side * 1.4D));
    }

    public static void rocketLaunch(TacticalUnitEntity rocket) {
        if (!(rocket.level() instanceof ServerLevel level)) {
            return;
        }
        // cargo must be non-null because equals is called on it; cargo values other than these two
        // emit nothing.
        if (rocket.cargo.equals("helo_rocket")) {
            NativeFxDelivery.emit(level, "aircraft25_apache_launch", rocket.position(), 0.8F);
        } else if (rocket.cargo.equals("105mm")) {
            NativeFxDelivery.emit(level, "aircraft25_gunship105_trail", rocket.position(), 0.55F);
        }
    }

    /**
     * Returns true for any cargo that has a trail role, even on ticks that emit nothing, and false
     * otherwise.
     */
    public static boolean projectileTrail(TacticalUnitEntity rocket, Vec3 previous, Vec3 current) {
        String role = rocket.cargo.equals("helo_rocket") ? "apache_trail"
                : rocket.cargo.equals("105mm") ? "gunship105_trail" : null;
        if (role == null || !(rocket.level() instanceof ServerLevel level)) {
            return false;
        }
        // Addition binds tighter than &, so this tests the parity of time plus id: each rocket
        // emits every other tick, and the entity id staggers rockets against one another.
        if ((level.getGameTime() + rocket.getId() & 1L) == 0L) {
            Vec3 motion = current.subtract(previous).normalize();
            // The exhaust sits 0.65 blocks behind the current point along the direction of travel;
            // when previous equals current, normalize gives zero and the exhaust lands on current.
            Vec3 exhaust = current.subtract(motion.scale(0.65D));
            NativeFxDelivery.emit(level, "aircraft25_" + role, exhaust, 0.7F);
        }
        return true;
    }

    public static boolean impact(TacticalUnitEntity projectile, Vec3 point, float strength) {
        if (!(projectile.level() instanceof ServerLevel level)) {
            return false;
        }
        String role;
        if (projectile.kind() == TacticalUnitEntity.Kind.ROCKET && projectile.cargo.equals("helo_rocket")) {
            role = water(level, point) ? "apache_water" : "apache_impact";
        } else if (projectile.kind() == TacticalUnitEntity.Kind.ROCKET && projectile.cargo.equals("105mm")) {
            role = water(level, point) ? "gunship105_water" : "gunship105_impact";
        } else if ((projectile.kind() == TacticalUnitEntity.Kind.CHOPPER
                || projectile.kind() == TacticalUnitEntity.Kind.GUNSHIP) && strength <= 5.0F) {
            // Only a gunship hit stronger than 3 (and at most 5) counts as 40; chopper hits are
            // always 25. Example: a gunship at 4 on glass gives "40_gen".
            String calibre = projectile.kind() == TacticalUnitEntity.Kind.GUNSHIP && strength > 3.0F ? "40" : "25";
            String surface = surface(level, point);
            // The 40 calibre maps glass to gen, so no role ends in "40_glass".
            if (calibre.equals("40") && surface.equals("glass")) {
                surface = "gen";
            }
            role = calibre + "_" + surface;
        } else {
            return false;
        }
        // The effect scale follows strength but is capped at 12.
        NativeFxDelivery.emit(level, "aircraft25_" + role, point, Math.min(12.0F, strength));
        return true;
    }

    private static boolean water(ServerLevel level, Vec3 point) {
        // Checks the hit block and the block under it, so a point just above a water surface still
        // counts as water.
        BlockPos position = BlockPos.containing(point);
        return level.getFluidState(position).is(FluidTags.WATER)
                || level.getFluidState(position.below()).is(FluidTags.WATER);
    }

    private static String surface(ServerLevel level, Vec3 point) {
        if (water(level, point)) {
            return "water";
        }
        BlockPos position = BlockPos.containing(point);
        BlockState state = level.getBlockState(position);
        // A hit inside air reads the block below, so a point resting on the ground takes the
        // ground's surface.
        if (state.isAir()) {
            state = level.getBlockState(position.below());
        }
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Tags are checked first, then id substrings in order, and the first match wins; for
        // example "sandstone" contains "sand" and counts as dirt.
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
            return "wood";
        }
        if (id.contains("glass")) {
            return "glass";
        }
        if (id.contains("iron") || id.contains("copper") || id.contains("gold")
                || id.contains("netherite") || id.contains("anvil")) {
            return "metal";
        }
        if (state.is(BlockTags.DIRT) || id.contains("sand") || id.contains("mud") || id.contains("gravel")) {
            return "dirt";
        }
        return "gen";
    }
}
