/*
 * Cancels mouse-driven turning of the local player's own entity while remote mode is on, so its
 * body keeps the facing it had.
 */
package net.zalvinex.mixin.client;

import net.zalvinex.render.TacticalClient;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = false)
public abstract class AnchoredPlayerTurnMixin {
    @Inject(method = "turn(DD)V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void zalvinex$keepBodyFacing(double yawDelta, double pitchDelta, CallbackInfo callback) {
        // Other entities, and the local player outside remote mode, still turn normally.
        if (TacticalClient.remote() && (Object) this == Minecraft.getInstance().player) callback.cancel();
    }
}
