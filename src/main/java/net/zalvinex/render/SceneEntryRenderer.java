/*
 * Renders the intro scenes of the chopper gunner and gunship, and the gunship outro, from
 * animation data in SceneEntryLibrary. camera gives the scene camera matrix for a reward and tick.
 * draw inverts it, pushes it onto the PoseStack, and then places models, props and player avatars
 * by their sockets. Gunship intros switch at EntryScenes.GUNSHIP_FLYPAST from an exterior flypast
 * to a cabin interior. The interior's orientation is worked out once and kept in a static field,
 * and the chopper bone map is kept for the last tick value. reset clears both caches.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.universal.SceneEntryLibrary;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the three-dimensional introduction and outro scenes of the remote killstreaks. */
public final class SceneEntryRenderer {
    /**
     * Rotation that permutes the axes with sign flips (in JOML's column-major naming, x goes to
     * -y, y to z and z to -x; the determinant is 1). Its inverse is appended after every
     * sourceCameraMatrix conversion in this class.
     */
    private static final Matrix4f BASIS = new Matrix4f()
        .m00(0).m01(0).m02(-1)
        .m10(-1).m11(0).m12(0)
        .m20(0).m21(1).m22(0);
    /**
     * Cabin orientation made by interiorFrame(); null until first use and after reset.
     */
    private static Matrix4f interiorFrame;
    private static Map<String, Matrix4f> cachedVehicle;
    /**
     * NaN never equals any float, so the first vehicle lookup after reset always recomputes.
     */
    private static float cachedTicks = Float.NaN;

    /**
     * role singles out the co-gunner, model is passed through lod, and action names the intro
     * clip; the outro gets its clip by replacing "_intro" with "_outro".
     */
    private record Prop(String role, String model, String action) {}

    /**
     * All-zero lighting profile used only for the cabin shell.
     */
    private static final GunshipCabinLighting.Profile CABIN_LIGHTS = new GunshipCabinLighting.Profile(0, 0, 0);

    /**
     * Every entry but co_gunner is drawn as a static-bone model on the desk socket; co_gunner is
     * drawn as a posed player avatar instead.
     */
    private static final List<Prop> PROPS = List.of(
        new Prop("clipboard_1", "scene_clipboard", "vm_ks_gunship_clipboard1_intro"),
        new Prop("clipboard_2", "scene_clipboard", "vm_ks_gunship_clipboard2_intro"),
        new Prop("paper", "scene_paper", "vm_ks_gunship_paper1_intro"),
        new Prop("pen_1", "scene_pen", "vm_ks_gunship_pen1_intro"),
        new Prop("pen_2", "scene_pen", "vm_ks_gunship_pen2_intro"),
        new Prop("smartphone", "scene_phone", "vm_ks_gunship_smartphone1_intro"),
        new Prop("tablet", "scene_static_tablet", "vm_ks_gunship_tablet1_intro"),
        new Prop("binder", "scene_binder", "vm_ks_gunship_binder_intro"),
        new Prop("co_gunner", "scene_copilot", "wm_ks_gunship_pilot2_intro"));

    private SceneEntryRenderer() {}

    static void reset() {
        interiorFrame = null;
        cachedVehicle = null;
        cachedTicks = Float.NaN;
    }

    /**
     * Chopper: the body joint socket of the per-tick vehicle pose, times the camera track.
     * Gunship: the exterior track before the flypast tick, then cabin frame × desk socket ×
     * interior track, with interior time restarting at 0. Any other reward returns null, which
     * makes draw do nothing.
     */
    static Matrix4f camera(String reward, float ticks) {
        if (reward.equals("chopper_gunner")) {
            var vehicle = vehicle(ticks);
            var socket = SceneEntryLibrary.socket("scene_chopper", vehicle, "body_animate_jnt");
            return socket.mul(SceneEntryLibrary.track("chopper_camera_asset_space").at(ticks));
        }

        if (reward.equals("gunship")) {
            if (ticks < EntryScenes.GUNSHIP_FLYPAST) {
                return SceneEntryLibrary.track("gunship_exterior_camera").at(ticks);
            }

            // interiorFrame() hands back a copy, so the chained mul calls do not change the cached
            // frame.
            return interiorFrame().mul(deskSocket()).mul(SceneEntryLibrary.track("gunship_interior_camera").at(ticks - EntryScenes.GUNSHIP_FLYPAST));
        }

        return null;
    }

    private static Map<String, Matrix4f> vehicle(float ticks) {
        // Exact float match, so camera() and draw() called with the same ticks in one frame share
        // one pose computation.
        if (cachedVehicle != null && cachedTicks == ticks) {
            return cachedVehicle;
        }

        var global = SceneEntryLibrary.pose("scene_chopper", "iw9_mp_ks_ahotel64_intro_heli", ticks);
        // Inverse of the tag_origin socket, used to rebase every bone so the helicopter is posed
        // in its own local space.
        var inverse = SceneEntryLibrary.socket("scene_chopper", global, "tag_origin").invert();
        var local = new HashMap<String, Matrix4f>();
        // The inverse is copied per bone because Matrix4f.mul changes the receiver.
        global.forEach((bone, matrix) -> local.put(bone, new Matrix4f(inverse).mul(matrix)));
        // Rotor animation is applied to the rebased map, after the origin has been removed.
        OriginalStreakAnimations.sceneRotors(ImportedCastModel.get("scene_chopper"), local, ticks);
        cachedTicks = ticks;
        cachedVehicle = local;
        return local;
    }

    private static Matrix4f interiorFrame() {
        if (interiorFrame == null) {
            // Samples the interior camera at tick 68 and keeps only the heading of its forward
            // (+X) axis.
            var pose = deskSocket().mul(SceneEntryLibrary.track("gunship_interior_camera").at(68.0f));
            var rotation = pose.getNormalizedRotation(new Quaternionf());
            var forward = rotation.transform(new Vector3f(1, 0, 0));
            // Rotates about Z so that heading lines up with +Y: a forward of (1,0,0) gives atan2 0
            // and a 90° turn, which takes +X to +Y.
            interiorFrame = new Matrix4f().rotateZ((float) (Math.PI / 2 - Math.atan2(forward.y, forward.x)));
        }

        // Returns a copy so callers can mul into it freely.
        return new Matrix4f(interiorFrame);
    }

    private static Matrix4f deskSocket() {
        // Computed on each call from the cabin's rest pose (empty action, tick 0); it is not
        // cached.
        return SceneEntryLibrary.socket("scene_cabin", SceneEntryLibrary.pose("scene_cabin", "", 0.0f), "tag_control_desk");
    }

    static void draw(String reward, float ticks, PoseStack pose, MultiBufferSource buffers, int light) {
        var camera = camera(reward, ticks);
        if (camera == null) {
            return;
        }

        // Copied before inverting so the camera matrix itself is left as it is; the inverse takes
        // world points into camera space.
        var inverse = new Matrix4f(camera).invert();
        pose.pushPose();
        try {
            // Everything drawn inside this push is placed relative to the scene camera.
            pose.mulPose(TabletHandModel.sourceCameraMatrix(inverse).mul(new Matrix4f(BASIS).invert()));
            if (reward.equals("chopper_gunner")) {
                var vehicle = vehicle(ticks);
                var heli = ImportedCastModel.get("scene_chopper");
                if (heli != null) {
                    heli.renderCockpit(pose, buffers, light, OverlayTexture.NO_OVERLAY, vehicle,
                        NativeChopperScreens.materials(), GunshipCabinLighting.CHOPPER);
                }

                // The fixture is drawn even when the chopper model is not loaded.
                GunshipCabinLighting.renderChopperFixture(pose, buffers);
                var socket = SceneEntryLibrary.socket("scene_chopper", vehicle, "body_animate_jnt");
                var avatar = SceneEntryLibrary.pose("scene_pilot", "iw9_mp_ks_ahotel64_intro_player", ticks);
                // The pilot avatar hangs off the helicopter's body joint socket.
                avatar(pose, buffers, OperatorSkins.skin(OperatorSkins.Role.CHOPPER_GUNNER),
                    GunshipCabinLighting.operatorLight(light), avatar, SceneEntryLibrary.pose("scene_pilot", "", 0.0f), socket, inverse);
                return;
            }

            if (ticks < EntryScenes.GUNSHIP_FLYPAST) {
                // Exterior flypast: the whole gunship model at an identity socket.
                model("scene_gunship", "iw9_mp_acharlie130_intro", ticks, pose, buffers, light, new Matrix4f(), false);
                return;
            }

            float local = ticks - EntryScenes.GUNSHIP_FLYPAST;
            var cabin = interiorFrame();
            var desk = new Matrix4f(cabin).mul(deskSocket());

            var cabinModel = ImportedCastModel.get("scene_cabin");
            if (cabinModel != null) {
                pose.pushPose();
                try {
                    // The cabin shell is placed by the cabin frame alone, with no bones and zero
                    // lighting.
                    pose.mulPose(TabletHandModel.sourceCameraMatrix(cabin).mul(new Matrix4f(BASIS).invert()));
                    cabinModel.renderCabin(pose, buffers, light, OverlayTexture.NO_OVERLAY, Map.of(), CABIN_LIGHTS);
                } finally {
                    pose.popPose();
                }
            }

            // Desk and joystick use cabin materials; the joystick follows the desk's
            // tag_joystick_1 at the desk's current animated pose.
            model("scene_desk", "vm_ks_gunship_desk_intro", local, pose, buffers, light, desk, true);
            var deskBones = SceneEntryLibrary.pose("scene_desk", "vm_ks_gunship_desk_intro", local);
            var joystick = new Matrix4f(desk).mul(SceneEntryLibrary.socket("scene_desk", deskBones, "tag_joystick_1"));
            model("scene_joystick", "vm_ks_gunship_joystick_intro", local, pose, buffers, light, joystick, true);

            for (var prop : PROPS) {
                if (prop.role.equals("co_gunner")) {
                    var copilot = SceneEntryLibrary.pose("scene_copilot", prop.action, local);
                    avatar(pose, buffers, OperatorSkins.skin(OperatorSkins.Role.GUNSHIP_COPILOT),
                        GunshipCabinLighting.operatorLight(light), copilot,
                        SceneEntryLibrary.pose("scene_copilot", "", 0.0f), desk, inverse);
                    continue;
                }

                // Props always use level of detail 0.
                model(SceneEntryLibrary.lod(prop.model, 0), prop.action, local, pose, buffers, light, desk, false);
            }

            var avatar = SceneEntryLibrary.pose("scene_operator", "vm_ks_gunship_player_intro", local);
            avatar(pose, buffers, OperatorSkins.skin(OperatorSkins.Role.GUNSHIP_OPERATOR),
                GunshipCabinLighting.operatorLight(light), avatar, SceneEntryLibrary.pose("scene_operator", "", 0.0f), desk, inverse);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Camera rides the operator's tag_camera in the outro clip; ticks count from the start of the
     * outro with no flypast offset.
     */
    static Matrix4f gunshipOutroCamera(float ticks) {
        return interiorFrame().mul(deskSocket()).mul(SceneEntryLibrary.socket("scene_operator",
            SceneEntryLibrary.pose("scene_operator", "vm_ks_gunship_player_outro", ticks), "tag_camera"));
    }

    static void drawGunshipOutro(float ticks, PoseStack pose, MultiBufferSource buffers, int light) {
        // gunshipOutroCamera builds a fresh matrix from the interiorFrame copy, so inverting it in
        // place is fine.
        var inverse = gunshipOutroCamera(ticks).invert();
        var cabin = interiorFrame();
        var desk = new Matrix4f(cabin).mul(deskSocket());

        pose.pushPose();
        try {
            pose.mulPose(TabletHandModel.sourceCameraMatrix(inverse).mul(new Matrix4f(BASIS).invert()));
            var cabinModel = ImportedCastModel.get("scene_cabin");
            if (cabinModel != null) {
                pose.pushPose();
                try {
                    pose.mulPose(TabletHandModel.sourceCameraMatrix(cabin).mul(new Matrix4f(BASIS).invert()));
                    cabinModel.renderCabin(pose, buffers, light, OverlayTexture.NO_OVERLAY, Map.of(), CABIN_LIGHTS);
                } finally {
                    pose.popPose();
                }
            }
            model("scene_desk", "vm_ks_gunship_desk_outro", ticks, pose, buffers, light, desk, true);
            var deskBones = SceneEntryLibrary.pose("scene_desk", "vm_ks_gunship_desk_outro", ticks);
            var joystick = new Matrix4f(desk).mul(SceneEntryLibrary.socket("scene_desk", deskBones, "tag_joystick_1"));
            model("scene_joystick", "vm_ks_gunship_joystick_outro", ticks, pose, buffers, light, joystick, true);

            for (var prop : PROPS) {
                // E.g. "vm_ks_gunship_pen1_intro" becomes "vm_ks_gunship_pen1_outro".
                var action = prop.action.replace("_intro", "_outro");
                if (prop.role.equals("co_gunner")) {
                    avatar(pose, buffers, OperatorSkins.skin(OperatorSkins.Role.GUNSHIP_COPILOT),
                        GunshipCabinLighting.operatorLight(light), SceneEntryLibrary.pose("scene_copilot", action, ticks),
                        SceneEntryLibrary.pose("scene_copilot", "", 0f), desk, inverse);
                } else {
                    model(SceneEntryLibrary.lod(prop.model, 0), action, ticks, pose, buffers, light, desk, false);
                }
            }

            var avatar = SceneEntryLibrary.pose("scene_operator", "vm_ks_gunship_player_outro", ticks);
            avatar(pose, buffers, OperatorSkins.skin(OperatorSkins.Role.GUNSHIP_OPERATOR),
                GunshipCabinLighting.operatorLight(light), avatar, SceneEntryLibrary.pose("scene_operator", "", 0f), desk, inverse);
        } finally {
            pose.popPose();
        }
    }

    /** Renders a player skin posed by the actor's bones, placed relative to the scene camera. */
    static void avatar(PoseStack scene, MultiBufferSource buffers, PlayerSkin skin, int light,
                       Map<String, Matrix4f> source, Map<String, Matrix4f> restSource,
                       Matrix4f socket, Matrix4f inverse) {
        var overrides = new HashMap<String, Matrix4f>();
        // Each bone becomes inverse × socket × local, so the overrides are already in camera
        // space.
        source.forEach((bone, local) -> overrides.put(bone, new Matrix4f(inverse).mul(socket).mul(local)));
        // A root bone is made at the midpoint of the two hips and takes the left hip's rotation;
        // hips at x -0.1 and 0.1 give a root at x 0. If either hip is missing, no root is made.
        var left = overrides.get("j_hip_le");
        var right = overrides.get("j_hip_ri");
        if (left != null && right != null) {
            var center = left.getTranslation(new Vector3f()).add(right.getTranslation(new Vector3f())).mul(0.5f);
            overrides.put("j_mainroot", new Matrix4f(left).setTranslation(center));
        }
        scene.pushPose();
        try {
            // Applies the inverse of the camera conversion, cancelling what the caller pushed,
            // because the bone matrices already include inverse; this relies on the caller having
            // pushed the same inverse.
            scene.mulPose(TabletHandModel.sourceCameraMatrix(new Matrix4f(inverse)).mul(new Matrix4f(BASIS).invert()).invert());
            EntryScenes.renderPlayer(scene, buffers, light, skin.texture(),
                skin.model() == PlayerSkin.Model.SLIM, overrides, restSource);
        } finally {
            scene.popPose();
        }
    }

    private static void model(String id, String action, float ticks, PoseStack pose, MultiBufferSource buffers,
                              int light, Matrix4f socket, boolean cabinMaterials) {
        // A model that is not loaded is skipped silently.
        var model = ImportedCastModel.get(id);
        if (model == null) {
            return;
        }

        var transform = TabletHandModel.sourceCameraMatrix(socket).mul(new Matrix4f(BASIS).invert());
        pose.pushPose();
        try {
            pose.mulPose(transform);
            var bones = SceneEntryLibrary.pose(id, action, ticks);
            // Cabin materials draw with the STATION lighting; everything else goes through
            // renderScene.
            if (cabinMaterials) {
                model.renderCabin(pose, buffers, light, OverlayTexture.NO_OVERLAY, bones, GunshipCabinLighting.STATION);
            } else {
                model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, bones);
            }
        } finally {
            pose.popPose();
        }
    }
}
