// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.navigation.PathNavigation (plain, working).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Walks its mob in a straight line toward a position or an entity (the flat world needs no path finding),
 * hopping up one block where it bumps into one.
 */
public class PathNavigation {
    private static final double REACHED = 1.0;

    protected final Mob mob;
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = new Vec3(x, y, z);
        targetEntity = null;
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        targetPos = null;
        speedModifier = speed;
        return true;
    }

    public boolean isDone() {
        return targetPos == null && targetEntity == null;
    }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    /** Sets the mob's horizontal motion toward the target at its movement speed; stops once there. */
    public void tick() {
        if (targetEntity != null && (targetEntity.isRemoved() || targetEntity.level() != mob.level())) stop();
        if (isDone()) return;
        Vec3 target = targetEntity != null ? targetEntity.position() : targetPos;
        Vec3 to = target.subtract(mob.position());
        double distance = to.horizontalDistance();
        if (distance < REACHED) {
            stop();
            return;
        }
        double speed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        double step = Math.min(speed, distance);
        Vec3 motion = mob.getDeltaMovement();
        double y = mob.horizontalCollision && mob.onGround() ? 0.42 : motion.y;
        mob.setDeltaMovement(to.x / distance * step, y, to.z / distance * step);
        float yaw = (float) (Math.atan2(-to.x, to.z) * 180.0 / Math.PI);
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
    }
}
