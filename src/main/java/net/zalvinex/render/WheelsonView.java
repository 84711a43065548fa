/*
 * Places a camera DISTANCE blocks from an entity's interpolated focus point, FOCUS_HEIGHT above
 * its eye height, along the reverse of the given yaw and pitch.
 */
package net.zalvinex.render;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Chase camera behind the vehicle, pulled in when blocks are in the way. */
public final class WheelsonView {
    public static final double DISTANCE = 4.5;
    public static final double FOCUS_HEIGHT = 0.55;

    private WheelsonView() {
    }

    public static Vec3 position(Entity entity, float yaw, float pitch, float partial) {
        Vec3 target = entity.getPosition(partial).add(0, entity.getEyeHeight() + FOCUS_HEIGHT, 0);
        Vec3 view = Vec3.directionFromRotation(pitch, yaw);
        Vec3 back = view.scale(-1);
        double distance = DISTANCE;
        // Eight rays start from the corners of a 0.2-block cube around the focus, each bit of side
        // choosing -0.1 or +0.1 on one axis, so a wall that only some rays hit still pulls the
        // camera in.
        for (int side = 0; side < 8; side++) {
            Vec3 start = target.add(((side & 1) * 2 - 1) * .1, ((side >> 1 & 1) * 2 - 1) * .1,
                    ((side >> 2 & 1) * 2 - 1) * .1);
            BlockHitResult hit = entity.level().clip(new ClipContext(start, start.add(back.scale(DISTANCE)),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                // The nearest hit wins, kept 0.1 short of the block and at least 0.15 out: a hit
                // 3.0 blocks away gives 2.9.
                distance = Math.min(distance, Math.max(.15, start.distanceTo(hit.getLocation()) - .1));
            }
        }
        return target.add(back.scale(distance));
    }
}
