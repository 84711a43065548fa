/*
 * Adjusts the camera after vanilla Camera.setup finishes each frame. In the wheelson remote mode,
 * WheelsonView computes a position from the entity, the remote yaw and pitch and the partial tick.
 * Any active entry scene position then replaces that.
 */
package net.zalvinex.mixin.client;

import net.zalvinex.render.EntryScenes;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.WheelsonView;
import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Camera.class, remap = false)
public abstract class CinematicCameraPositionMixin {
    /**
     * Shadow of Camera's own protected setter, so the injected code can place the camera directly.
     */
    @Shadow(remap = false) protected abstract void setPosition(Vec3 position);

    @Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;"
            + "Lnet/minecraft/world/entity/Entity;ZZF)V", at = @At("RETURN"), remap = false, require = 1)
    private void zalvinex$cinematicPosition(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                                 float tickDelta, CallbackInfo callback) {
        // Injecting at RETURN means vanilla placement is already done and is only overwritten
        // here; the mode is compared by string, so other remote modes keep vanilla placement.
        if (TacticalClient.remote() && TacticalClient.state.mode().equals("wheelson")) {
            setPosition(WheelsonView.position(entity, TacticalClient.yaw(), TacticalClient.pitch(), tickDelta));
        }
        // An active entry scene overrides the camera position last.
        Vec3 position = EntryScenes.cameraPosition((Camera) (Object) this);
        if (position != null) setPosition(position);
    }
}
