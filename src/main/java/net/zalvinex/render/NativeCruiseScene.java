/*
 * Builds the Native Cruise visuals from the NativeCruiseFlight curves: a launch movie shown until
 * the handoff tick, the in-world missile or warhead model, and a third-person camera position.
 * Each method asks NativeCruiseFlight for a bone pose at a tick, moves the bones into a local
 * frame and then renders the model or returns a point. The scene holds no state of its own, so the
 * three methods can be called in any order.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.killstreaks.NativeCruiseFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Native Cruise composition: launch movie, world model and camera. */
public final class NativeCruiseScene {
    private NativeCruiseScene() {}

    static void movie(PoseStack pose, MultiBufferSource buffers, int light, float ticks) {
        // Past the handoff tick the movie draws nothing.
        if (ticks >= NativeCruiseFlight.HANDOFF_TICK) return;
        ImportedCastModel model = ImportedCastModel.get("cruise_native");
        if (model == null) return;
        Map<String, Matrix4f> bones = NativeCruiseFlight.pose("cruise_native", ticks);
        // Every bone is multiplied by the inverse of tag_player, so tag_player lands on the pose
        // origin and the scene is laid out around that tag.
        Matrix4f inverse = new Matrix4f(bones.get("tag_player")).invert();
        bones.replaceAll((name, matrix) -> new Matrix4f(inverse).mul(matrix));
        model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, bones);
    }

    static boolean world(TacticalUnitEntity unit, float partial, PoseStack pose, MultiBufferSource buffers,
        int light, double distance) {
        // A shadow pass always picks tier 2, whatever the distance. Otherwise a distance above
        // 2304 picks tier 1 and anything else picks tier 0.
        int tier = OptionalShaderCompat.shadowPass() ? 2 : distance > 2304.0D ? 1 : 0;
        // Any stage above zero switches to the warhead model and drops the origin shift below.
        boolean live = unit.stage() > 0;
        float ticks = Mth.clamp(unit.nativeClock(partial), 0.0F, NativeCruiseFlight.DURATION);
        String id = NativeCruiseFlight.lod(live ? "cruise_native_warhead" : "cruise_native", tier);
        ImportedCastModel model = ImportedCastModel.get(id);
        if (model == null) return false;
        Map<String, Matrix4f> bones = NativeCruiseFlight.pose(id, ticks);
        // Before the warhead stage, the missile's own point at this tick is subtracted from every
        // bone. This keeps the missile on the entity origin while the rest of the scene moves
        // around it.
        Vector3f origin = live ? new Vector3f() : NativeCruiseFlight.missile(ticks);
        Matrix4f shift = new Matrix4f().translation(-origin.x, -origin.y, -origin.z);
        bones.replaceAll((name, matrix) -> new Matrix4f(shift).mul(matrix));
        pose.pushPose();
        try {
            // The entity's yaw is mirrored about 180 degrees, so a yaw of 90 becomes a 90-degree
            // turn and a yaw of 0 becomes 180.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - unit.renderFlightYaw(partial)));
            pose.mulPose(Axis.XP.rotationDegrees(-unit.renderFlightPitch(partial)));
            model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, bones);
        } finally { pose.popPose(); }
        // Returns false only when the chosen model is unavailable, and nothing is drawn in that
        // case.
        return true;
    }

    static Vec3 camera(TacticalUnitEntity unit, float ticks, boolean entering, float partial) {
        // While entering, the offset is the camera's translation minus the missile point at the
        // same tick. Otherwise it is the fixed tag_player translation from the warhead pose at
        // tick 0.
        Vector3f offset = entering
            ? NativeCruiseFlight.camera(ticks).getTranslation(new Vector3f())
                .sub(NativeCruiseFlight.missile(ticks))
            : NativeCruiseFlight
                .pose("cruise_native_warhead", 0.0F).get("tag_player")
                .getTranslation(new Vector3f());
        float yaw = TacticalClient.yaw(), pitch = TacticalClient.pitch();
        // NativeCruiseFlight.offset applies the client's current yaw and pitch to the offset, and
        // the result is added to the unit's interpolated position.
        return unit.getPosition(partial).add(NativeCruiseFlight.offset(offset, yaw, pitch));
    }
}
