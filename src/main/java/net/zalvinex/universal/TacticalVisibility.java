/*
 * Answers client-side visibility questions by ray-casting through the loaded level's block
 * colliders from the camera or from above the terrain. visibleFromCamera tests two points on an
 * entity through pointVisible. surfacePointVisible uses the heightmap to decide whether a ground
 * point is exposed to the sky. Both reach the shared clip test in clear. Each check returns false
 * when there is no client level or the needed data is missing.
 */
package net.zalvinex.universal;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side line-of-sight checks against the loaded level. */
public final class TacticalVisibility {
    private TacticalVisibility() {
    }

    public static boolean visibleFromCamera(LivingEntity entity) {
        if (!entity.isAlive() || entity.isInvisible()) return false;
        // The entity counts as seen if either its eyes or a point at 55% of its height is
        // unobstructed. That second point lets a partly covered body still count.
        return pointVisible(entity.getEyePosition())
                || pointVisible(entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0));
    }

    public static boolean pointVisible(Vec3 point) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getCameraEntity() == null) return false;
        return clear(mc.gameRenderer.getMainCamera().getPosition(), point);
    }

    public static boolean surfacePointVisible(Vec3 point) {
        Minecraft mc = Minecraft.getInstance();
        // Returns false for unloaded chunks, where the heightmap would be meaningless. The floor
        // before >>4 maps negative coordinates correctly: x = -1.5 floors to -2, which lands in
        // chunk -1.
        if (mc.level == null || !mc.level.hasChunk((int) Math.floor(point.x) >> 4, (int) Math.floor(point.z) >> 4)) return false;
        int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(point.x), (int) Math.floor(point.z));
        // A point at or above the motion-blocking surface is exposed. Below it, the ray starts two
        // blocks above the surface and ends 0.05 above the point, so the block the point rests on
        // does not count as cover.
        return point.y >= top || clear(new Vec3(point.x, top + 2, point.z), point.add(0.0, 0.05, 0.0));
    }

    private static boolean clear(Vec3 start, Vec3 end) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        BlockHitResult hit = mc.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.getCameraEntity()));
        // Fluids are ignored. A hit within 0.05 blocks of the end (0.0025 squared) still counts as
        // clear, so a ray that stops at the target's own surface is not treated as blocked.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) < 0.0025;
    }
}
