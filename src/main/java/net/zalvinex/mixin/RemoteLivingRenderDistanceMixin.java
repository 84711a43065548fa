/*
 * Widens which living entities render while the client is in remote mode. Only after the vanilla
 * distance test has already refused an entity does this step in, and it forces that entity visible
 * when the camera has a clear line to its eyes and the column above those eyes is open.
 */
package net.zalvinex.mixin;

import net.zalvinex.render.TacticalClient;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class RemoteLivingRenderDistanceMixin {
    @Inject(method = "shouldRenderAtSqrDistance", at = @At("RETURN"), cancellable = true)
    private void killstreak$remoteTarget(double distance, CallbackInfoReturnable<Boolean> result) {
        // Only a refusal is overridden; the value is the squared distance given to
        // shouldRenderAtSqrDistance, so 65536 caps forced rendering at 256 blocks.
        if (result.getReturnValue() || !TacticalClient.remote() || distance > 65536.0d) return;
        Entity self = (Entity) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // The getEntity identity check skips any instance that is not the one currently registered
        // in the client level under its id.
        if (!(self instanceof LivingEntity living) || mc.level == null || mc.player == null
                || !living.isAlive() || living.isRemoved() || living.isInvisibleTo(mc.player)
                || mc.level.getEntity(self.getId()) != self) return;
        Vec3 eye = living.getEyePosition();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // Collision shapes are tested with fluids ignored and the entity itself excluded, so any
        // hit means a block sits between camera and eyes.
        BlockHitResult blocked = mc.level.clip(new ClipContext(camera, eye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self));
        if (blocked.getType() != HitResult.Type.MISS) return;
        int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, living.blockPosition().getX(),
                living.blockPosition().getZ());
        // The sky probe starts a block above the motion-blocking heightmap top, or a quarter block
        // above the eyes if that is higher; for example top 70 and eye y 64.6 give a start at y
        // 71.
        Vec3 above = new Vec3(eye.x, Math.max(top + 1, eye.y + 0.25d), eye.z);
        if (mc.level.clip(new ClipContext(above, eye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS) result.setReturnValue(true);
    }
}
