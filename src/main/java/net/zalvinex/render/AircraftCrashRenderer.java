/*
 * Draws crash sequences in two settings. world renders an aircraft unit in the level, with a model
 * chosen by variant and camera distance. movie draws the first-person cockpit scene, taking the
 * variant from AircraftCrashClient and the pilot camera from AircraftCrashLibrary. Both push the
 * pose stack and pop it in a finally block, so an exception or early return leaves the caller's
 * stack balanced.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.universal.AircraftCrashLibrary;
import net.zalvinex.universal.SceneEntryLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

public final class AircraftCrashRenderer {
    /**
     * Axis remap whose columns send local X to -Z, Y to -X and Z to +Y; movie applies its inverse
     * after the camera transform.
     */
    private static final Matrix4f BASIS = new Matrix4f().m00(0F).m01(0F)
            .m02(-1F).m10(-1F).m11(0F).m12(0F).m20(0F).m21(1F).m22(0F);

    private AircraftCrashRenderer() {
    }

    static boolean world(TacticalUnitEntity unit, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Units at stage 200 or above draw nothing here; every path in this method returns true.
        if (unit.stage() >= 200) {
            return true;
        }
        float time = unit.nativeClock(partial);
        int variant = AircraftCrashLibrary.variant(unit.stage());
        Entity camera = Minecraft.getInstance().getCameraEntity();
        double distance = camera == null ? 0.0D : camera.distanceToSqr(unit);
        // The squared distance from the camera entity picks the detail tier; when there is no
        // camera entity, distance 0 is passed.
        int tier = ImportedModelQuality.worldTier(distance, false);
        String family = variant == AircraftCrashLibrary.GUNSHIP ? "scene_gunship"
                : variant == AircraftCrashLibrary.ESCORT ? "crash_hind"
                : variant == AircraftCrashLibrary.VTOL ? "vtol" : "scene_chopper";
        // The VTOL model is looked up by its single id, while other families get a tier-specific
        // id; a missing model skips drawing.
        String id = family.equals("vtol") ? family : SceneEntryLibrary.lod(family, tier);
        ImportedCastModel model = ImportedCastModel.get(id);
        if (model == null) {
            return true;
        }
        pose.pushPose();
        try {
            // The VTOL is scaled 2.5 times before the rotations and is then drawn by
            // ImportedUnits.crashVtol instead of the bone pose below; the early return still pops
            // the pose in finally.
            if (variant == AircraftCrashLibrary.VTOL) {
                pose.scale(2.5F, 2.5F, 2.5F);
            }
            // Rotation order is 180 minus yaw, then negated pitch, then roll from the unit's clock
            // at this partial tick.
            pose.mulPose(Axis.YP.rotationDegrees(180F - unit.renderFlightYaw(partial)));
            pose.mulPose(Axis.XP.rotationDegrees(-unit.renderFlightPitch(partial)));
            pose.mulPose(Axis.ZP.rotationDegrees(
                    AircraftCrashLibrary.roll(variant, time)));
            if (variant == AircraftCrashLibrary.VTOL) {
                ImportedUnits.crashVtol(unit, partial, pose, buffers, light, tier);
                return true;
            }
            Map<String, Matrix4f> bones = ImportedUnits
                    .crashMechanicalPose(model, unit, partial);
            model.renderScene(pose, buffers, light,
                    OverlayTexture.NO_OVERLAY, bones);
        } finally {
            pose.popPose();
        }
        return true;
    }

    static void movie(float ticks, PoseStack pose, MultiBufferSource buffers,
            int light) {
        if (AircraftCrashClient.variant() == AircraftCrashLibrary.GUNSHIP) {
            SceneEntryRenderer.drawGunshipOutro(ticks, pose, buffers, light);
            return;
        }
        Matrix4f camera = AircraftCrashLibrary.pilotCamera(AircraftCrashClient.variant(), ticks);
        // The camera is copied so that inverting it does not change the returned matrix, and BASIS
        // is copied below so the shared constant stays intact; the inverse is also handed to the
        // avatar.
        Matrix4f inverse = new Matrix4f(camera).invert();
        pose.pushPose();
        try {
            // Place the cockpit scene relative to the pilot camera.
            pose.mulPose(TabletHandModel.sourceCameraMatrix(inverse)
                    .mul(new Matrix4f(BASIS).invert()));
            // The bones start from the model's rest pose and only the rotors are animated; the
            // light fixture is drawn even when the helicopter model is missing.
            ImportedCastModel helicopter = ImportedCastModel.get("scene_chopper");
            Map<String, Matrix4f> bones = SceneEntryLibrary.pose("scene_chopper", "",
                    0F);
            if (helicopter != null) {
                OriginalStreakAnimations.sceneRotors(helicopter, bones, ticks);
            }
            if (helicopter != null) {
                helicopter.renderDamagedCockpit(pose, buffers, light,
                        OverlayTexture.NO_OVERLAY, bones,
                        NativeChopperScreens.materials(),
                        GunshipCabinLighting.CHOPPER);
            }
            GunshipCabinLighting.renderChopperFixture(pose, buffers);
            // The pilot's action clip is sampled at ticks and passed along with the rest pose and
            // the cockpit attach point.
            Map<String, Matrix4f> actor = SceneEntryLibrary.pose("crash_pilot_western", AircraftCrashLibrary.pilotAction(AircraftCrashClient.variant()),
                    ticks);
            SceneEntryRenderer.avatar(pose, buffers,
                    OperatorSkins.skin(OperatorSkins.Role.CHOPPER_GUNNER),
                    GunshipCabinLighting.operatorLight(light), actor,
                    SceneEntryLibrary.pose("crash_pilot_western", "", 0F),
                    AircraftCrashLibrary.chopperAttach(), inverse);
        } finally {
            pose.popPose();
        }
    }
}
