/*
 * Picks and damages targets for streak units. `targets` filters a level query through `target`,
 * which first reduces each part to its root entity and then rejects the emitter, dead or
 * spectating entities, unsupported kinds, the owner's own units, destroyed vehicles and allies.
 * `blast` takes those candidates and scales damage by distance and line of sight. It groups hits
 * by root entity and lands at most one hit per root through `hurt`, then pushes the living targets
 * it hit away from the centre. `hurt` builds the damage source from the mod's two damage types and
 * queues kills of destroyed vehicles.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.compat.SuperbWarfareCompat;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Shared targeting and damage helpers for streak units. Entity parts are reduced to their root
 * entity so that each multipart target is handled once.
 */
public final class StreakCombat {

    /**
     * These keys are looked up with `getHolderOrThrow` in `source`, so a registry without them
     * makes every hit throw.
     */
    private static final ResourceKey<DamageType> ROUND = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "streak_round"));
    private static final ResourceKey<DamageType> EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "streak_explosion"));
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "bosses"));

    /**
     * Pairs the entity a blast reached, which may be a part, with the damage computed for it.
     */
    private record Exposure(Entity target, float damage) {
    }

    private StreakCombat() {
    }

    static Entity root(Entity entity) {
        Entity current = entity;
        // Climbs part parents to the first non-part entity, capped at eight hops so a parent chain
        // that loops cannot spin forever.
        for (int i = 0; i < 8 && current instanceof PartEntity<?> part; i++) {
            Entity parent = part.getParent();
            // A null parent or a part that is its own parent stops the climb and returns the last
            // entity reached.
            if (parent == null || parent == current) break;
            current = parent;
        }
        return current;
    }

    static boolean boss(LivingEntity living) {
        return living.getType().is(BOSSES);
    }

    static boolean allied(ServerPlayer owner, Entity entity) {
        Entity root = root(entity);
        // An entity counts as allied through its root player, through the owner of a tactical unit
        // (matched by id or entity), or through any allied passenger of a vehicle.
        if (FriendlyPlayers.allied(owner, root)) return true;
        if (root instanceof TacticalUnitEntity unit && (FriendlyPlayers.allied(owner, unit.ownerId)
                || unit.owner() != null && FriendlyPlayers.allied(owner, unit.owner()))) return true;
        if (SuperbWarfareCompat.vehicle(root)) {
            for (Entity passenger : root.getIndirectPassengers()) {
                if (FriendlyPlayers.allied(owner, passenger)) return true;
            }
        }
        return false;
    }

    /** The owner is a valid target only when includeOwner is set. */
    static boolean target(ServerPlayer owner, Entity emitter, Entity entity, boolean includeOwner) {
        Entity root = root(entity);
        // Pickability is checked on the part itself rather than on its root.
        if (entity instanceof PartEntity && !entity.isPickable()) return false;
        if (root == emitter || !root.isAlive() || root.isSpectator()) return false;
        if (!(root instanceof LivingEntity || root instanceof EndCrystal || SuperbWarfareCompat.vehicle(root))) return false;
        // The owner's own tactical units are rejected even when `includeOwner` is set.
        if (root instanceof TacticalUnitEntity unit && owner.getUUID().equals(unit.ownerId)) return false;
        // Destroyed SuperbWarfare vehicles are no longer valid targets.
        if (SuperbWarfareCompat.destroyed(root)) return false;
        // The owner returns here, so `allied` is never consulted for the owner.
        if (root == owner) return includeOwner;
        return !allied(owner, root);
    }

    /** The emitter itself is excluded from the search. */
    public static List<Entity> targets(ServerLevel level, ServerPlayer owner, Entity emitter, AABB area,
                                       boolean includeOwner) {
        // A multipart entity whose body is not pickable and has parts is skipped, so only its
        // parts can match.
        return level.getEntities(emitter, area, entity -> target(owner, emitter, entity, includeOwner)
                && (!entity.isMultipartEntity() || entity.isPickable() || entity.getParts() == null || entity.getParts().length == 0));
    }

    public static Optional<Vec3> intercept(Entity entity, Vec3 from, Vec3 to, double inflation) {
        // Vehicles use the compat hit test, and any other entity clips the segment against its box
        // grown by `inflation` on each side; a miss gives an empty Optional.
        return SuperbWarfareCompat.vehicle(entity)
                ? SuperbWarfareCompat.intercept(entity, from, to)
                : entity.getBoundingBox().inflate(inflation).clip(from, to);
    }

    static DamageSource source(ServerLevel level, Entity emitter, ServerPlayer owner, boolean explosive, Vec3 position) {
        ResourceKey<DamageType> key = explosive ? EXPLOSION : ROUND;
        // The emitter is the direct cause, the owner the causing entity, and `position` the source
        // position.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(key),
                emitter, owner, position);
    }

    static boolean hostile(ServerPlayer owner, Entity entity) {
        Entity root = root(entity);
        // Living roots use `TacticalRuntime.enemy`, while other roots are hostile only if they are
        // an End crystal or vehicle that is neither the owner nor allied.
        return root instanceof LivingEntity living
                ? TacticalRuntime.enemy(owner, living)
                : root != owner && !allied(owner, root)
                && (root instanceof EndCrystal || SuperbWarfareCompat.vehicle(root));
    }

    static boolean hurt(ServerPlayer owner, Entity emitter, Entity target, float amount, boolean explosive, Vec3 position) {
        // NaN, infinite, zero or negative amounts and removed targets do nothing and return false.
        if (!Float.isFinite(amount) || amount <= 0 || target.isRemoved()) return false;
        Entity root = root(target);
        // Clearing the root's invulnerability timer keeps back-to-back streak hits from being cut
        // down or dropped by the hurt cooldown.
        if (root instanceof LivingEntity living) living.invulnerableTime = 0;
        boolean accepted = target.hurt(source((ServerLevel) target.level(), emitter, owner, explosive, position), amount);
        // The kill is queued only after an accepted hit leaves the vehicle destroyed, and the last
        // argument records whether a tactical unit dealt it.
        if (accepted && SuperbWarfareCompat.destroyed(root)) {
            KillstreakService.queueVehicleKill(owner, root, emitter instanceof TacticalUnitEntity);
        }
        return accepted;
    }

    static boolean blast(ServerLevel level, ServerPlayer owner, TacticalUnitEntity emitter,
                         Vec3 center, float radius, float original) {
        // A non-finite or non-positive radius or damage ends the blast with no effect and returns
        // false.
        if (!Float.isFinite(radius) || !Float.isFinite(original) || radius <= 0 || original <= 0) return false;
        var grouped = new IdentityHashMap<Entity, List<Exposure>>();
        // The query is a cube of half-width `radius`, and the distance check below trims it to a
        // sphere; `includeOwner` is true, so the owner's own blast can hurt them.
        for (Entity candidate : targets(level, owner, emitter, new AABB(center, center).inflate(radius), true)) {
            AABB box = candidate.getBoundingBox();
            // Clamping gives the box point nearest the centre, so the distance is 0 when the
            // centre lies inside the box.
            Vec3 closest = new Vec3(Math.clamp(center.x, box.minX, box.maxX),
                    Math.clamp(center.y, box.minY, box.maxY), Math.clamp(center.z, box.minZ, box.maxZ));
            double distance = closest.distanceTo(center);
            if (distance >= radius) continue;
            int exposed = 0;
            // Samples five points on the box's vertical centre line at 1/6 to 5/6 of its height,
            // and counts each one with a clear line from the centre.
            for (int i = 1; i <= 5; i++) {
                Vec3 point = new Vec3((box.minX + box.maxX) * .5, box.minY + box.getYsize() * i / 6.0,
                        (box.minZ + box.maxZ) * .5);
                if (TacticalRuntime.clear(level, center, point, emitter)) exposed++;
            }
            if (exposed == 0) continue;
            // For example, original 20, radius 4, distance 1 and exposed 3 gives 20 × 0.75 × 3/5 =
            // 9.
            float amount = (float) (original * (1 - distance / radius) * exposed / 5.0);
            // The identity map keyed by root puts all parts of one entity in a single entry.
            grouped.computeIfAbsent(root(candidate), ignored -> new ArrayList<>()).add(new Exposure(candidate, amount));
        }
        boolean hostileKill = false;
        for (var entry : grouped.entrySet()) {
            Entity target = entry.getKey();
            // Hostility is read before any damage is applied.
            boolean hostile = hostile(owner, target);
            // Hits are tried strongest first, and the loop stops at the first accepted one, so
            // each root takes at most one hit.
            entry.getValue().sort(Comparator.comparingDouble((Exposure e) -> e.damage).reversed());
            boolean accepted = false;
            for (Exposure exposure : entry.getValue()) {
                if (hurt(owner, emitter, exposure.target, exposure.damage, true, center)) {
                    accepted = true;
                    break;
                }
            }
            // This is set when any hostile root accepted damage, whether or not it died.
            hostileKill |= accepted && hostile;
            if (!accepted || SuperbWarfareCompat.vehicle(target) || target instanceof EndCrystal) continue;
            double force = 0.6;
            // The push is 0.6 along the line from the centre to the entity, and it is zero when
            // the two positions coincide because `normalize` then returns a zero vector.
            target.setDeltaMovement(target.getDeltaMovement().add(
                    target.position().subtract(center).normalize().scale(force)));
        }
        return hostileKill;
    }
}
