/*
 * Applies research upgrades to tactical units: it scales max health and incoming damage, picks
 * damage and radius multipliers and rocket counts, packs capability flags, and runs per-tick
 * behaviours such as wheelson patrols, homing stealth bombs and the glow and freeze pulses in
 * station. Three static registries are shared across calls: active blackouts keyed by their
 * stealth bomber, a reference count of entities whose max health is halved, and chemical clouds
 * with their owners. tick starts blackouts, cleanup releases inactive ones and applies cloud
 * effects, and clear undoes every modifier and empties all three registries.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvinex.killstreaks.PrecisionFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ResearchCombat {
    /**
     * Capability flags are distinct powers of two, so capabilities can OR them together and
     * callers can test each bit on its own.
     */
    public static final int COORDINATION = 1;
    public static final int IRON_MAIDEN = 2;
    public static final int HELLFIRE = 4;
    public static final int UNLIMITED_ROCKETS = 8;
    public static final int DISABLED = 16;
    /**
     * The same identifier is used to add and to remove the half-health modifier, so removal finds
     * the modifier that beginBlackout added.
     */
    private static final ResourceLocation HALF_HEALTH = ResourceLocation.fromNamespaceAndPath("zalvinex", "research_bomber_half_health");
    /**
     * units holds the hostile tactical units that the blackout disables. enemies holds every
     * entity whose count in WEAKENED this blackout raised, so cleanup can lower exactly those
     * counts.
     */
    private record Blackout(Set<TacticalUnitEntity> units, Set<LivingEntity> enemies) {}
    private record Chemical(AreaEffectCloud cloud, ServerPlayer owner) {}
    private static final Map<TacticalUnitEntity, Blackout> BLACKOUTS = new HashMap<>();
    /**
     * Keyed by object identity; the value is how many blackouts currently hold the half-health
     * modifier on that entity.
     */
    private static final Map<LivingEntity, Integer> WEAKENED = new IdentityHashMap<>();
    /**
     * Kept in creation order, so when chemical reaches its cap of 96 the first entry is the oldest
     * cloud.
     */
    private static final List<Chemical> CLOUDS = new ArrayList<>();

    private ResearchCombat() {}

    public static float healthMultiplier(TacticalUnitEntity.Kind kind, ResearchMask upgrades) {
        String node = switch (kind) {
            case VTOL -> "vtol_jet.endurance";
            case WHEELSON -> "wheelson_hs.armor";
            case CHOPPER -> "chopper_gunner.armor";
            case GUNSHIP -> "gunship.armor";
            default -> "";
        };
        return ResearchCatalog.has(upgrades, node) ? 2.0F : 1.0F;
    }

    /**
     * Rescales base max health by the ratio of the new multiplier to the old one. For example, a
     * VTOL gaining endurance gets 2 / 1 = 2, so base 40 becomes 80 and health 30 becomes 60,
     * clamped to the new max; losing it gives a ratio of 0.5. Health is read before the base
     * changes so it scales by the same ratio.
     */
    public static void refreshArmor(TacticalUnitEntity unit, ResearchMask previous) {
        float ratio = healthMultiplier(unit.kind(), unit.researchUpgrades)
            / healthMultiplier(unit.kind(), previous);
        if (ratio == 1.0F) return;
        float health = unit.getHealth();
        AttributeInstance attribute = unit.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) return;
        attribute.setBaseValue(attribute.getBaseValue() * ratio);
        unit.setHealth(Math.min(unit.getMaxHealth(), health * ratio));
    }

    /**
     * The stronger research is checked first and takes precedence. A gunship with iron_maiden
     * takes 20 * (1 - 0.75) = 5 damage; with only armor it takes 10.
     */
    public static float incomingDamage(TacticalUnitEntity unit, float damage) {
        float mitigation = switch (unit.kind()) {
            case VTOL -> ResearchEffects.has(unit, "vtol_jet.hercules") ? 0.5F
                : ResearchEffects.has(unit, "vtol_jet.endurance") ? 0.25F : 0;
            case WHEELSON -> ResearchEffects.has(unit, "wheelson_hs.armor") ? 0.1F : 0;
            case CHOPPER -> ResearchEffects.has(unit, "chopper_gunner.charlie") ? 0.5F
                : ResearchEffects.has(unit, "chopper_gunner.armor") ? 0.25F : 0;
            case GUNSHIP -> ResearchEffects.has(unit, "gunship.iron_maiden") ? 0.75F
                : ResearchEffects.has(unit, "gunship.armor") ? 0.5F : 0;
            default -> 0;
        };
        return damage * (1 - mitigation);
    }

    /**
     * Precision overload is checked first, then SAE charge. Otherwise radiusScale decides, so
     * cruise charge and stealth overpressure also multiply damage by 1.5.
     */
    public static float damageScale(TacticalUnitEntity unit) {
        if (unit.kind() == TacticalUnitEntity.Kind.PRECISION && ResearchEffects.has(unit, "precision_airstrike.overload")) return 1.5F;
        if ((unit.kind() == TacticalUnitEntity.Kind.SAE || unit.cargo.startsWith("sae")) && ResearchEffects.has(unit, "sae.charge")) return 1.25F;
        return radiusScale(unit);
    }

    public static float radiusScale(TacticalUnitEntity unit) {
        // && binds tighter than ||, so either kind-and-research pair alone yields 1.5.
        return unit.kind() == TacticalUnitEntity.Kind.CRUISE && ResearchEffects.has(unit, "cruise_missile.charge")
            || unit.cargo.equals("stealth") && ResearchEffects.has(unit, "stealth_bomber.overpressure") ? 1.5F : 1;
    }

    /**
     * Gunships and cruise missiles are reset to 0 rockets without their research, while a
     * chopper's count is only set when shadow is present and is otherwise left as it was.
     */
    public static void ammunition(TacticalUnitEntity unit) {
        if (unit.kind() == TacticalUnitEntity.Kind.CHOPPER && ResearchEffects.has(unit, "chopper_gunner.shadow")) unit.rockets = 16;
        if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) unit.rockets = ResearchEffects.has(unit, "gunship.iron_maiden") ? 32 : 0;
        if (unit.kind() == TacticalUnitEntity.Kind.CRUISE) unit.rockets = ResearchEffects.has(unit, "cruise_missile.hellfire") ? 2 : 0;
    }

    /**
     * A gunship with both coordination and iron_maiden gives 1 | 2 = 3, which becomes 19 if it is
     * also disabled.
     */
    public static int capabilities(TacticalUnitEntity unit) {
        int bits = switch (unit.kind()) {
            case CHOPPER -> ResearchEffects.has(unit, "chopper_gunner.charlie") ? UNLIMITED_ROCKETS : 0;
            case GUNSHIP -> (ResearchEffects.has(unit, "gunship.coordination") ? COORDINATION : 0)
                | (ResearchEffects.has(unit, "gunship.iron_maiden") ? IRON_MAIDEN : 0);
            case CRUISE -> ResearchEffects.has(unit, "cruise_missile.hellfire") ? HELLFIRE : 0;
            default -> 0;
        };
        return bits | (disabled(unit) ? DISABLED : 0);
    }

    /**
     * Inactive entries stay in BLACKOUTS until cleanup runs, so each entry's source is rechecked
     * here.
     */
    public static boolean disabled(TacticalUnitEntity unit) {
        return BLACKOUTS.entrySet().stream().anyMatch(entry ->
            active(entry.getKey()) && entry.getValue().units.contains(unit));
    }

    /**
     * True when any active blackout in the player's level has an owner who is not allied with the
     * player. Sources without an owner never count.
     */
    public static boolean blackout(ServerPlayer player) {
        return BLACKOUTS.keySet().stream().anyMatch(source -> active(source)
            && source.level() == player.level() && source.owner() != null
            && !FriendlyPlayers.allied(player, source.owner()));
    }

    /**
     * A blackout stops counting as soon as its bomber dies, is removed, departs, crashes or loses
     * the dark research; cleanup then releases it.
     */
    private static boolean active(TacticalUnitEntity source) {
        return source.isAlive() && !source.isRemoved() && !source.departing() && !source.crashing()
            && ResearchEffects.has(source, "stealth_bomber.dark");
    }

    public static void tick(TacticalUnitEntity unit) {
        // Nothing runs until the unit has an owner and its age has passed its delay.
        if (unit.owner() == null || unit.age < unit.delay) return;
        if (unit.kind() == TacticalUnitEntity.Kind.STEALTH && ResearchEffects.has(unit, "stealth_bomber.dark")
            && !BLACKOUTS.containsKey(unit)) beginBlackout(unit);
        if (unit.kind() == TacticalUnitEntity.Kind.BOMB && unit.cargo.equals("stealth")
            && ResearchEffects.has(unit, "stealth_bomber.homing")) guideBomb(unit);
        if (unit.kind() == TacticalUnitEntity.Kind.PRECISION && TacticalRuntime.controlled(unit)
            && unit.age - unit.delay > PrecisionFlight.ATTACK_END) TacticalRuntime.endSession(unit.owner(), false);
        if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON && unit.autopilot && !TacticalRuntime.controlled(unit)
            && ResearchEffects.has(unit, "wheelson_hs.patrol")) {
            Vec3 movement = unit.getDeltaMovement();
            // The squared threshold of 1.0E-4 means a horizontal speed of 0.01, which keeps the
            // heading still when the unit is nearly stationary. atan2(-x, z) gives 0 degrees for
            // movement along +z and -90 for movement along +x.
            if (movement.horizontalDistanceSqr() > 1.0E-4) {
                unit.heading = (float) Math.toDegrees(Math.atan2(-movement.x, movement.z));
                unit.flightOrientation(unit.heading, 0);
            }
            if (unit.age % 20 == 0) patrol(unit);
        }
    }

    public static void station(TacticalUnitEntity unit) {
        String source = unit.kind() == TacticalUnitEntity.Kind.CHOPPER ? "chopper_gunner" : "gunship";
        // The glow lasts 40 ticks and is renewed every 20, so enemies within 192 blocks stay lit
        // between pulses.
        if (((unit.kind() == TacticalUnitEntity.Kind.CHOPPER && ResearchEffects.has(unit, source + ".shadow"))
            || (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && ResearchEffects.has(unit, source + ".iron_maiden")))
            && unit.age % 20 == 0) {
            for (LivingEntity target : ResearchEffects.enemies(unit.owner(), unit.center, 192)) {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
            }
        }
        boolean chopper = unit.kind() == TacticalUnitEntity.Kind.CHOPPER && ResearchEffects.has(unit, "chopper_gunner.charlie");
        boolean gunship = unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && ResearchEffects.has(unit, "gunship.iron_maiden");
        // Pulse k fires once the time since researchStarted reaches k times the interval. A
        // chopper pulses at 0, 200, 400, 600 and 800 ticks (five rounds) and freezes for 100; a
        // gunship pulses every 300 ticks up to 1800 (seven rounds) and freezes for 200.
        if ((chopper || gunship) && unit.researchSonicRounds < (chopper ? 5 : 7)
            && unit.age - unit.researchStarted >= unit.researchSonicRounds * (chopper ? 200 : 300)) {
            unit.researchSonicRounds++;
            for (LivingEntity target : ResearchEffects.enemies(unit.owner(), unit.center, 192)) {
                ResearchEffects.freeze(target, chopper ? 100 : 200);
            }
        }
    }

    /**
     * Chases the nearest target within 48 blocks. Otherwise, once navigation is idle, it walks to
     * a ground point on a 14-block circle around center. The angle advances 1.7 radians per 80
     * ticks of age and is offset by entity id, so patrolling units take different points.
     */
    private static void patrol(TacticalUnitEntity unit) {
        LivingEntity target = TacticalRuntime.nearest(unit, 48, false);
        if (target != null) {
            unit.getNavigation().moveTo(target, 1);
            return;
        }
        if (!unit.getNavigation().isDone()) return;
        double angle = (unit.age / 80.0 + unit.getId()) * 1.7;
        Vec3 at = TacticalRuntime.ground((ServerLevel) unit.level(),
            unit.center.add(Math.cos(angle) * 14, 0, Math.sin(angle) * 14));
        unit.getNavigation().moveTo(at.x, at.y, at.z, 0.8);
    }

    private static void guideBomb(TacticalUnitEntity unit) {
        // Steering runs every fourth tick only.
        if (unit.age % 4 != 0) return;
        // The yaw heading + 90 at zero pitch is perpendicular to the flight line, so the dot
        // product below measures each enemy's sideways offset, which must be at most 24 blocks.
        Vec3 right = Vec3.directionFromRotation(0, unit.heading + 90);
        LivingEntity target = ResearchEffects.enemies(unit.owner(), unit.position(), 72).stream()
            .filter(enemy -> Math.abs(enemy.position().subtract(unit.position()).dot(right)) <= 24)
            .min(Comparator.comparingDouble(enemy -> enemy.distanceToSqr(unit)))
            .orElse(null);
        // No steering happens without a clear line of sight between eye positions.
        if (target == null || !TacticalRuntime.clear(unit.level(), unit.getEyePosition(), target.getEyePosition(), unit)) return;
        Vec3 direction = target.position().add(0, 0.5, 0).subtract(unit.position()).normalize();
        unit.center = target.position();
        // The velocity moves 15% of the way toward a speed of 1.8 aimed half a block above the
        // target's feet, so the bomb curves in instead of snapping.
        unit.setDeltaMovement(unit.getDeltaMovement().lerp(direction.scale(1.8), 0.15));
    }

    private static void beginBlackout(TacticalUnitEntity source) {
        Set<TacticalUnitEntity> units = new HashSet<>();
        Set<LivingEntity> enemies = new HashSet<>();
        // Hostile tactical units go into units. Living enemies of the owner, and hostile tactical
        // units, are weakened, except invulnerable players and entities with no max health
        // attribute.
        for (Entity entity : ((ServerLevel) source.level()).getAllEntities()) {
            if (entity instanceof TacticalUnitEntity unit && unit != source && !StreakCombat.allied(source.owner(), unit)) units.add(unit);
            if (!(entity instanceof LivingEntity target) || !(TacticalRuntime.enemy(source.owner(), target)
                || entity instanceof TacticalUnitEntity unit && unit != source && !StreakCombat.allied(source.owner(), unit))
                || target instanceof ServerPlayer player && player.getAbilities().invulnerable) continue;
            AttributeInstance attribute = target.getAttribute(Attributes.MAX_HEALTH);
            if (attribute == null) continue;
            // Halve max health only once; overlapping blackouts are reference counted
            if (!WEAKENED.containsKey(target)) {
                // -0.5 with ADD_MULTIPLIED_TOTAL halves the final max health, and health is then
                // clamped to the new max.
                attribute.addTransientModifier(new AttributeModifier(HALF_HEALTH, -0.5,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                target.setHealth(Math.min(target.getHealth(), target.getMaxHealth()));
            }
            // The count rises once for each blackout that covers the target, including one that
            // already held the modifier.
            WEAKENED.merge(target, 1, Integer::sum);
            enemies.add(target);
        }
        BLACKOUTS.put(source, new Blackout(units, enemies));
    }

    public static void chemical(TacticalUnitEntity emitter, Vec3 at) {
        if (!emitter.cargo.equals("sae_bomblet") || !ResearchEffects.has(emitter, "sae.chemical")
            || emitter.owner() == null) return;
        for (Chemical existing : CLOUDS) {
            // A squared distance under 16 means the same owner already has a live cloud within 4
            // blocks, so no new cloud is made.
            if (!existing.cloud.isRemoved() && existing.owner == emitter.owner()
                && existing.cloud.position().distanceToSqr(at) < 16) return;
        }
        if (CLOUDS.size() >= 96) CLOUDS.removeFirst().cloud.discard();
        AreaEffectCloud cloud = new AreaEffectCloud(emitter.level(), at.x, at.y + 0.1, at.z);
        cloud.setOwner(emitter.owner());
        cloud.setRadius(5);
        cloud.setDuration(200);
        cloud.setWaitTime(0);
        // Over its 200-tick duration the radius shrinks by 3 blocks, from 5 to 2.
        cloud.setRadiusPerTick(-0.015F);
        cloud.setParticle(ParticleTypes.SNEEZE);
        emitter.level().addFreshEntity(cloud);
        CLOUDS.add(new Chemical(cloud, emitter.owner()));
    }

    /**
     * Releases inactive blackouts through the iterator so entries can be removed while looping.
     */
    public static void cleanup() {
        Iterator<Map.Entry<TacticalUnitEntity, Blackout>> entries = BLACKOUTS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<TacticalUnitEntity, Blackout> entry = entries.next();
            if (active(entry.getKey())) continue;
            for (LivingEntity target : entry.getValue().enemies) {
                // When an entry is missing, the default of 1 makes the count 0, so the modifier is
                // still removed and no count goes negative.
                int count = WEAKENED.getOrDefault(target, 1) - 1;
                if (count == 0) {
                    AttributeInstance attribute = target.getAttribute(Attributes.MAX_HEALTH);
                    if (attribute != null) attribute.removeModifier(HALF_HEALTH);
                    WEAKENED.remove(target);
                } else {
                    WEAKENED.put(target, count);
                }
            }
            entries.remove();
        }
        CLOUDS.removeIf(row -> {
            // When upgrades are disabled the cloud is discarded first, so isRemoved makes the same
            // pass drop it. Clouds whose owner is now in another level are dropped from tracking
            // too.
            if (StreakServerConfig.upgradesDisabled(row.owner.serverLevel().getServer())) row.cloud.discard();
            return row.cloud.isRemoved() || row.owner.level() != row.cloud.level();
        });
        for (Chemical row : CLOUDS) {
            // Effects are applied every 10 ticks of each cloud's age, and each lasts 60 ticks, so
            // they stay on while a target remains inside.
            if (row.cloud.tickCount % 10 != 0) continue;
            for (Entity entity : StreakCombat.targets((ServerLevel) row.cloud.level(), row.owner, row.cloud,
                new AABB(row.cloud.position(), row.cloud.position()).inflate(row.cloud.getRadius()), false)) {
                // The area is a cylinder: the horizontal distance must be within the shrinking
                // radius, and the vertical gap at most 3 blocks.
                if (!(entity instanceof LivingEntity target) || Math.abs(target.getY() - row.cloud.getY()) > 3
                    || target instanceof ServerPlayer player && player.getAbilities().invulnerable
                    || target.position().subtract(row.cloud.position()).horizontalDistanceSqr()
                    > row.cloud.getRadius() * row.cloud.getRadius()) continue;
                // Effects are credited to the cloud owner. Amplifiers count from zero, so 4 means
                // level five.
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 4), row.owner);
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 2), row.owner);
                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 2), row.owner);
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60), row.owner);
            }
        }
    }

    public static void clear() {
        // Removes the modifier from every weakened entity whatever its count, before WEAKENED is
        // cleared, because the loop reads its keys.
        for (LivingEntity target : WEAKENED.keySet()) {
            AttributeInstance attribute = target.getAttribute(Attributes.MAX_HEALTH);
            if (attribute != null) attribute.removeModifier(HALF_HEALTH);
        }
        for (Chemical row : CLOUDS) row.cloud.discard();
        WEAKENED.clear();
        BLACKOUTS.clear();
        CLOUDS.clear();
    }
}
