/*
 * Stops TaCZ's shooting input while OptionalClientIntegrations controls the gun. The per-tick
 * auto-shoot and the controller shoot tick are both cancelled, and the static state they keep is
 * cleared first, so nothing carries over.
 */
package net.zalvinex.mixin.compat;

import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.input.ShootKey", remap = false)
public abstract class TaczShootMixin {
    /**
     * Private statics of ShootKey, shadowed so they can be written directly.
     */
    @Shadow private static boolean lastTimeShootSuccess;
    @Shadow private static boolean controllerShootDown;
    @Shadow @Final public static KeyMapping SHOOT_KEY;

    @Inject(method = "autoShoot", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvinex$remoteFire(ClientTickEvent.Post event, CallbackInfo callback) {
        if (OptionalClientIntegrations.controlsGun()) {
            // Reset on every cancelled tick, so no earlier shot or trigger state survives into the
            // tick when control returns.
            lastTimeShootSuccess = false;
            controllerShootDown = false;
            // Each consumeClick call uses up one queued press and returns true, so this loop
            // drains every press made while control was taken.
            while (SHOOT_KEY.consumeClick()) { /* discard queued pulses */ }
            callback.cancel();
        }
    }

    @Inject(method = "shootControllerTick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvinex$controller(boolean down, CallbackInfoReturnable<Boolean> callback) {
        if (OptionalClientIntegrations.controlsGun()) {
            controllerShootDown = false;
            // Reports to the caller that no shot was fired.
            callback.setReturnValue(false);
        }
    }
}
