/*
 * When TaCZ's LocalPlayerAim class is present, rewrites the aiming flag passed to its aim method.
 * Aiming is forced off whenever OptionalClientIntegrations reports that it controls the gun.
 */
package net.zalvinex.mixin.compat;

import net.zalvinex.render.compat.OptionalClientIntegrations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerAim", remap = false)
public abstract class TaczAimMixin {
    @ModifyVariable(method = "aim(Z)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private boolean zalvinex$remoteAim(boolean aiming) {
        return aiming && !OptionalClientIntegrations.controlsGun();
    }
}
