/*
 * Reflective access to the optional "superbwarfare" vehicle entity: type check, health, last
 * damage source, oriented-box hit testing, and reading a public shooter field from parameter
 * objects. resolve() runs lazily on the first vehicle() call and caches the class and methods in
 * static fields. destroyed, lastDamage and intercept all call vehicle() first, so the lookups
 * happen before any use. When the mod is absent or a lookup fails, the fields stay null and each
 * query falls back to not a vehicle, not destroyed, no damage source, or a plain bounding-box
 * clip. Failures are logged once.
 */
package net.zalvinex.universal.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;

public final class SuperbWarfareCompat {
    /**
     * resolved marks that the lookup has run; reported limits the warning to a single log entry.
     */
    private static boolean resolved, reported;
    private static Class<?> vehicleType;
    private static Method health, lastSource, obbs, clip;
    /**
     * Caches the shooter Field for each parameter class, so getField runs once per class.
     */
    private static final Map<Class<?>, Field> SHOOTERS = new ConcurrentHashMap<>();

    private SuperbWarfareCompat() {
    }

    private static synchronized void resolve() {
        if (resolved) return;
        // The flag is set before the lookups, so a failed lookup is not retried on later calls.
        resolved = true;
        if (!ModList.get().isLoaded("superbwarfare")) return;
        try {
            vehicleType = Class.forName("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity");
            // Lookups run in order, and any that succeeded before a failure stay set. For example,
            // if only getOBBs is missing, the vehicle, health and last-damage queries still work.
            health = vehicleType.getMethod("getHealth");
            lastSource = vehicleType.getMethod("getLastDamageSource");
            obbs = vehicleType.getMethod("getOBBs");
            clip = Class.forName("com.atsuishio.superbwarfare.tools.OBB")
                    .getMethod("clip", Vector3d.class, Vector3d.class);
            LogUtils.getLogger().info("Killstreaks: Superb Warfare vehicle hitboxes, damage and kill accounting enabled");
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Hitbox clipping is only used when both of its lookups succeeded.
            clip = null;
            obbs = null;
            warn(failure);
        }
    }

    /**
     * Because reported is static, only the first failure from any query is logged.
     */
    private static void warn(Throwable failure) {
        if (!reported) {
            reported = true;
            LogUtils.getLogger().warn("Superb Warfare optional API bridge unavailable; retaining standard entity damage", failure);
        }
    }

    public static boolean vehicle(Entity entity) {
        resolve();
        return vehicleType != null && vehicleType.isInstance(entity);
    }

    public static boolean destroyed(Entity entity) {
        if (!vehicle(entity) || health == null) return false;
        try {
            return ((Number) health.invoke(entity)).floatValue() <= 0F;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
            return false;
        }
    }

    static DamageSource lastDamage(Entity entity) {
        if (!vehicle(entity) || lastSource == null) return null;
        try {
            return (DamageSource) lastSource.invoke(entity);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
            return null;
        }
    }

    // Nearest hit among the vehicle's oriented boxes, falling back to the plain bounding box.
    public static Optional<Vec3> intercept(Entity entity, Vec3 from, Vec3 to) {
        // Without the type or the box methods, a hit test uses the entity's axis-aligned bounding
        // box.
        if (!vehicle(entity) || obbs == null || clip == null)
            return entity.getBoundingBox().clip(from, to);
        try {
            Vec3 nearest = null;
            double distance = Double.MAX_VALUE;
            List<?> boxes = (List<?>) obbs.invoke(entity);
            // A vehicle that reports no boxes falls back to its bounding box.
            if (boxes.isEmpty()) return entity.getBoundingBox().clip(from, to);
            for (Object box : boxes) {
                Object result = clip.invoke(box, new Vector3d(from.x, from.y, from.z),
                        new Vector3d(to.x, to.y, to.z));
                // Results that are not an Optional holding a Vector3d count as misses for that
                // box.
                if (!(result instanceof Optional<?> hit) || !(hit.orElse(null) instanceof Vector3d v))
                    continue;
                // Non-finite points, such as NaN coordinates, are skipped.
                if (!Double.isFinite(v.lengthSquared())) continue;
                Vec3 at = new Vec3(v.x, v.y, v.z);
                // Squared distances are compared. For example, hits 3 and 5 blocks from the start
                // give 9 and 25, so the 3-block hit is kept.
                double d = from.distanceToSqr(at);
                if (d < distance) {
                    nearest = at;
                    distance = d;
                }
            }
            // When boxes exist but none is hit, the result is empty and there is no bounding-box
            // fallback.
            return Optional.ofNullable(nearest);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // After one failure, box clipping is switched off for all later calls.
            clip = null;
            obbs = null;
            warn(failure);
            return entity.getBoundingBox().clip(from, to);
        }
    }

    /**
     * Uses the same conditions as the tacz control guards: the player is dead, busy, or the level
     * is mid-detonation.
     */
    public static boolean blockWeapon(Entity shooter) {
        return shooter instanceof ServerPlayer player && (!player.isAlive()
                || TacticalRuntime.busy(player)
                || TacticalRuntime.mgbDetonating(player.serverLevel()));
    }

    /**
     * getField finds only public fields, including inherited ones. A null argument, a missing
     * field or a non-Entity value is logged and gives null.
     */
    public static Entity shooter(Object parameters) {
        try {
            Field field = SHOOTERS.get(parameters.getClass());
            if (field == null) {
                field = parameters.getClass().getField("shooter");
                SHOOTERS.put(parameters.getClass(), field);
            }
            return (Entity) field.get(parameters);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warn(failure);
            return null;
        }
    }
}
