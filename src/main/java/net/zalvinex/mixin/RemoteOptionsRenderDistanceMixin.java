/*
 * While remote mode is on, replaces the client's effective render distance with a value
 * RemoteTerrainRange derives from the server-sent render distance, which is read through the
 * shadowed Options field.
 */
package net.zalvinex.mixin;

import net.zalvinex.render.RemoteTerrainRange;
import net.zalvinex.render.TacticalClient;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Options.class)
public abstract class RemoteOptionsRenderDistanceMixin {
    @Shadow private int serverRenderDistance;

    @Inject(method = "getEffectiveRenderDistance", at = @At("RETURN"), cancellable = true)
    private void killstreak$remoteDistance(CallbackInfoReturnable<Integer> result) {
        // The vanilla result is computed first and then discarded in remote mode.
        if (TacticalClient.remote()) result.setReturnValue(RemoteTerrainRange.effective(serverRenderDistance));
    }
}
