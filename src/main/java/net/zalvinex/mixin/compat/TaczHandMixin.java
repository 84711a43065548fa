/*
 * Hides TaCZ's first-person hand rendering while OptionalClientIntegrations controls the gun. The
 * one exception is the local main hand during a one-handed call outside remote mode.
 */
package net.zalvinex.mixin.compat;

import net.zalvinex.render.StreakPresentation;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.FirstPersonRenderEvent", remap = false)
public abstract class TaczHandMixin {
    @Inject(method = "onRenderHand", at = @At("HEAD"), cancellable = true, remap = false)
    private static void zalvinex$hideGun(RenderHandEvent event, CallbackInfo callback) {
        // Only the local main hand may still render during a one-handed call.
        if (OptionalClientIntegrations.controlsGun()
                && (!StreakPresentation.oneHandCall()
                || TacticalClient.remote()
                || event.getHand() != InteractionHand.MAIN_HAND)) {
            // Example: with controlsGun, oneHandCall, no remote mode and the main hand, all three
            // inner tests are false and TaCZ renders; the same case with the off hand is
            // cancelled.
            callback.cancel();
        }
    }
}
