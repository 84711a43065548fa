/*
 * Resolves multipart entities to their root, decides which entities a killstreak owner may hit,
 * and applies damage attributed to that owner through two custom damage types. `targets` filters a
 * level query through `target`, which combines `root`, `allied` and the vehicle checks in
 * `SuperbWarfareCompat`. `hurt` builds its source with `source` and may queue a vehicle kill.
 * `blast` gathers targets in a box and weights damage by distance and line-of-sight samples. It
 * groups parts by their root so each root takes at most one successful hit, then pushes
 * non-vehicle targets outward. The class holds only constant keys, so its methods share no mutable
 * state.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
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

/** Hierarchical target discovery and hostility-aware damage. */
public final class StreakCombat {
    /**
     * `source` selects `EXPLOSION` when the hit is explosive and this round key otherwise, so both
     * must exist in the damage type registry.
     */
    private static final ResourceKey<DamageType> ROUND = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "streak_round"));
    private static final ResourceKey<DamageType> EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "streak_explosion"));
    /**
     * Entity type tag read only by `boss`; membership comes from data, not code.
     */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex", "bosses"));

    private StreakCombat() {
    }

    /**
     * Follows part-to-parent links until a non-part is reached, a part has no parent, or a part is
     * its own parent. A part of a multipart creature returns the creature, and a plain entity
     * returns itself. The cap of eight steps bounds the walk even if parents form a cycle.
     */
    static Entity root(Entity entity) {
        for (int depth = 0; depth < 8 && entity instanceof PartEntity<?> part; depth++) {
            Entity parent = part.getParent();
            if (parent == null || parent == entity) {
                break;
            }
            entity = parent;
        }

        return entity;
    }

    static boolean boss(LivingEntity entity) {
        return entity.getType().is(BOSSES);
    }

    /**
     * Checks the root in three ways: the root itself, the owner of a tactical unit (by stored id
     * or by the resolved owner), and any rider at any depth of a compat vehicle. A single friendly
     * rider makes the whole vehicle allied.
     */
    static boolean allied(ServerPlayer owner, Entity entity) {
        Entity target = root(entity);
        if (FriendlyPlayers.allied(owner, target)) {
            return true;
        }

        if (target instanceof TacticalUnitEntity unit
                && (FriendlyPlayers.allied(owner, unit.ownerId)
                    || (unit.owner() != null && FriendlyPlayers.allied(owner, unit.owner())))) {
            return true;
        }

        if (SuperbWarfareCompat.vehicle(target)) {
            for (Entity rider : target.getIndirectPassengers()) {
                if (FriendlyPlayers.allied(owner, rider)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pickability is judged on the part actually found, but every later test uses its root. Only
     * living entities, end crystals and compat vehicles can be targets at all.
     */
    static boolean target(ServerPlayer owner, Entity emitter, Entity entity, boolean allowOwner) {
        Entity target = root(entity);
        if (entity instanceof PartEntity<?> && !entity.isPickable()) {
            return false;
        }

        if (target == emitter || !target.isAlive() || target.isSpectator()
                || !(target instanceof LivingEntity || target instanceof EndCrystal
                    || SuperbWarfareCompat.vehicle(target))) {
            return false;
        }

        // The owner's own tactical units are excluded even when allowOwner is set, so a blast the
        // owner is caught in still spares them.
        if (target instanceof TacticalUnitEntity unit && owner.getUUID().equals(unit.ownerId)) {
            return false;
        }

        if (SuperbWarfareCompat.destroyed(target)) {
            return false;
        }

        // The owner is a target only when allowOwner is set.
        return target == owner ? allowOwner : !allied(owner, target);
    }

    /**
     * The emitter is passed to `getEntities` as the excluded entity and is also rejected inside
     * `target`, so the query never returns it.
     */
    public static List<Entity> targets(ServerLevel level, ServerPlayer owner, Entity emitter, AABB area, boolean allowOwner) {
        return level.getEntities(emitter, area, entity -> {
            if (!target(owner, emitter, entity, allowOwner)) {
                return false;
            }

            // Skip an unpickable multi-part parent; its parts are targeted instead.
            return !entity.isMultipartEntity() || entity.isPickable()
                || entity.getParts() == null || entity.getParts().length == 0;
        });
    }

    /**
     * Compat vehicles use their own hit test and ignore padding. Any other entity clips the
     * segment against its box grown by padding on every side. An empty result means the segment
     * misses.
     */
    public static Optional<Vec3> intercept(Entity entity, Vec3 from, Vec3 to, double padding) {
        return SuperbWarfareCompat.vehicle(entity)
            ? SuperbWarfareCompat.intercept(entity, from, to)
            : entity.getBoundingBox().inflate(padding).clip(from, to);
    }

    /**
     * The emitter is the direct entity, the owner is the causing entity and at is the reported
     * source position. `getHolderOrThrow` throws if the chosen type is absent from the registry.
     */
    static DamageSource source(ServerLevel level, Entity emitter, ServerPlayer owner, boolean explosive, Vec3 at) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolderOrThrow(explosive ? EXPLOSION : ROUND), emitter, owner, at);
    }

    /**
     * Living roots defer entirely to `TacticalRuntime.enemy`. A non-living root counts only if it
     * is an end crystal or compat vehicle that is neither the owner nor allied.
     */
    static boolean hostile(ServerPlayer owner, Entity entity) {
        Entity target = root(entity);
        return target instanceof LivingEntity living
            ? TacticalRuntime.enemy(owner, living)
            : target != owner && !allied(owner, target)
                && (target instanceof EndCrystal || SuperbWarfareCompat.vehicle(target));
    }

    /**
     * Research scaling applies only to direct, non-explosive shots from a tactical unit. The
     * finiteness and positivity check runs after scaling, so a scale that yields zero or NaN
     * cancels the hit.
     */
    static boolean hurt(ServerPlayer owner, Entity emitter, Entity entity, float damage, boolean explosive, Vec3 at) {
        if (!explosive && emitter instanceof TacticalUnitEntity unit) {
            damage *= ResearchCombat.damageScale(unit);
        }
        if (!Float.isFinite(damage) || damage <= 0.0F || entity.isRemoved()) {
            return false;
        }

        Entity target = root(entity);
        if (target instanceof LivingEntity living) {
            // Clearing the root's hurt cooldown lets rapid successive hits each land instead of
            // being absorbed by the post-damage invulnerability window.
            living.invulnerableTime = 0;
        }

        // Damage goes to the entity found, not its root, so a hit part can route damage to its
        // parent itself. The cast assumes the entity lives in a server level.
        boolean applied = entity.hurt(source((ServerLevel) entity.level(), emitter, owner, explosive, at), damage);
        // Only a vehicle destroyed by this hit is queued as a kill.
        if (applied && SuperbWarfareCompat.destroyed(target)) {
            KillstreakService.queueVehicleKill(owner, target,
                emitter instanceof TacticalUnitEntity);
        }
        return applied;
    }

    /**
     * Pairs the entity actually hit, which may be a part, with the damage computed for it.
     */
    private record Exposure(Entity target, float damage) {
    }

    /**
     * Damages each target in the radius at most once, scaled by distance and
     * line-of-sight exposure; returns whether a hostile target was hit.
     */
    static boolean blast(ServerLevel level, ServerPlayer owner, TacticalUnitEntity emitter, Vec3 at,
        float radius, float damage) {
        // Non-finite or non-positive radius or damage returns false before any query runs.
        if (!Float.isFinite(radius) || !Float.isFinite(damage) || radius <= 0.0F || damage <= 0.0F) {
            return false;
        }

        Map<Entity, List<Exposure>> groups = new IdentityHashMap<>();
        // The query box is a cube with side twice the radius. Passing true for allowOwner lets the
        // owner be hurt by their own blast.
        for (Entity entity : targets(level, owner, emitter, new AABB(at, at).inflate(radius), true)) {
            AABB box = entity.getBoundingBox();
            // The closest point of the box to the centre; its distance is zero when the centre
            // lies inside the box.
            Vec3 closest = new Vec3(
                Math.clamp(at.x, box.minX, box.maxX),
                Math.clamp(at.y, box.minY, box.maxY),
                Math.clamp(at.z, box.minZ, box.maxZ));
            double distance = closest.distanceTo(at);
            // This drops entities that fall inside the cube's corners but outside the sphere of
            // radius.
            if (distance >= radius) {
                continue;
            }

            int exposed = 0;
            // Samples five points on the box's vertical centre line, at 1/6 through 5/6 of its
            // height.
            for (int step = 1; step <= 5; step++) {
                Vec3 test = new Vec3((box.minX + box.maxX) * 0.5,
                    box.minY + box.getYsize() * step / 6.0,
                    (box.minZ + box.maxZ) * 0.5);
                if (TacticalRuntime.clear(level, at, test, emitter)) {
                    exposed++;
                }
            }
            if (exposed == 0) {
                continue;
            }

            // For example, damage 20, radius 4, distance 1 and 3 of 5 samples clear gives 20 ×
            // 0.75 × 3 / 5 = 9.
            float amount = (float) (damage * (1.0 - distance / radius) * exposed / 5.0);
            Entity target = root(entity);
            // The identity map groups every part of one root under the same root object.
            groups.computeIfAbsent(target, ignored -> new ArrayList<>()).add(new Exposure(entity, amount));
        }

        boolean confirmed = false;
        for (Map.Entry<Entity, List<Exposure>> entry : groups.entrySet()) {
            Entity target = entry.getKey();
            // Hostility is read before damage, so a target killed by this blast still confirms the
            // hit.
            boolean hostile = StreakCombat.hostile(owner, target);
            // Sorting by damage, highest first, means the strongest exposure is tried first.
            // Weaker parts are tried only if a stronger one refuses the damage.
            entry.getValue().sort(Comparator.comparingDouble((Exposure exposure) -> exposure.damage).reversed());
            boolean applied = false;
            for (Exposure exposure : entry.getValue()) {
                if (hurt(owner, emitter, exposure.target, exposure.damage, true, at)) {
                    applied = true;
                    break;
                }
            }

            // A hit on the owner or an ally is applied but never confirms the blast.
            confirmed |= applied && hostile;
            if (applied && target instanceof LivingEntity living) {
                ResearchEffects.afterDamage(emitter, living);
            }
            if (applied && !SuperbWarfareCompat.vehicle(target) && !(target instanceof EndCrystal)) {
                // Pushes the root 0.6 blocks per tick away from the blast centre, added to its
                // current motion.
                target.setDeltaMovement(target.getDeltaMovement().add(target.position().subtract(at).normalize().scale(0.6)));
            }
        }
        return confirmed;
    }
}
