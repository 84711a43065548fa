/*
 * Makes TaCZ's isInGame input check return false at its head while OptionalClientIntegrations
 * controls the gun; otherwise the original check runs.
 */
package net.zalvinex.mixin.compat;

import net.zalvinex.render.compat.OptionalClientIntegrations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.InputExtraCheck", remap = false)
public abstract class TaczInputContextMixin {
    @Inject(method = "isInGame()Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvinex$context(CallbackInfoReturnable<Boolean> callback) {
        // Returning early here skips TaCZ's own checks entirely.
        if (OptionalClientIntegrations.controlsGun()) callback.setReturnValue(false);
    }
}
