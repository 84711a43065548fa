/*
 * Adds the minigun body pose to every humanoid model once its own animation has run.
 */
package net.zalvinex.mixin.client;

import net.zalvinex.render.NativeMinigunPresentation;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The third-person M134 pose, after the humanoid's own animation. */
@Mixin(value = HumanoidModel.class, remap = false)
public abstract class HumanoidModelMixin {
    /**
     * At TAIL the normal pose is already set, so NativeMinigunPresentation.body has the last word;
     * require = 1 makes loading fail if the target method is not found.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"), remap = false,
            require = 1)
    private void zalvinex$minigunPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float age,
            float headYaw, float headPitch, CallbackInfo callback) {
        // The cast through Object lets the mixin reach the model instance it is applied to.
        NativeMinigunPresentation.body((HumanoidModel<?>) (Object) this, entity, age);
    }
}
