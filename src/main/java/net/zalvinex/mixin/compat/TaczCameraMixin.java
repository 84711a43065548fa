/*
 * Suppresses TaCZ's camera handlers while OptionalClientIntegrations reports that it controls the
 * gun: level camera animation, camera recoil, scope and gun-model FOV changes, and movement FOV.
 * Each is cancelled at its head, so TaCZ leaves the event untouched; when the flag is off they run
 * as usual.
 */
package net.zalvinex.mixin.compat;

import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.CameraSetupEvent", remap = false)
public abstract class TaczCameraMixin {
    /**
     * One handler serves both methods because they share the ComputeCameraAngles parameter.
     */
    @Inject(method = {"applyLevelCameraAnimation", "applyCameraRecoil"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void zalvinex$camera(ViewportEvent.ComputeCameraAngles event, CallbackInfo callback) {
        if (OptionalClientIntegrations.controlsGun()) callback.cancel();
    }

    /**
     * Likewise shared by the two handlers that take a ComputeFov event.
     */
    @Inject(method = {"applyScopeMagnification", "applyGunModelFovModifying"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private static void zalvinex$fov(ViewportEvent.ComputeFov event, CallbackInfo callback) {
        if (OptionalClientIntegrations.controlsGun()) callback.cancel();
    }

    @Inject(method = "onComputeMovementFov", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvinex$movementFov(ComputeFovModifierEvent event, CallbackInfo callback) {
        if (OptionalClientIntegrations.controlsGun()) callback.cancel();
    }
}
