/*
 * Loads a reference skeleton and keyframe clips from JSON resources and poses first-person hands
 * and handheld devices for killstreak reward stages. select maps a reward, stage and tick count to
 * a clip id, a clip frame and a device kind. Clip.frame turns that into per-bone matrices in
 * skeleton space, and Frame re-expresses them relative to tag_camera before the hand, tablet,
 * phone, sentry or bomb renderers consume them. Clips, the skeleton and the gunship operator pose
 * are held in static caches that persist across calls, and clearCache drops all of them so the
 * next use reloads from resources.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.zalvinex.killstreaks.ArmorKit;
import net.zalvinex.render.tablet.ScenePhoneScreen;
import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.render.tablet.TabletScreens;
import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.StreakTimings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class OriginalStreakAnimations {
    /**
     * Keyed by clip id. An empty Optional records a failed load, so a broken clip is not re-read
     * on every frame until clearCache runs.
     */
    private static final Map<String, Optional<Clip>> CLIPS = new HashMap<>();
    /**
     * Null means not loaded yet. An empty list means the load failed, and callers treat that as
     * "cannot animate".
     */
    private static List<Bone> skeleton;
    private static ChopperScene cachedChopper;
    private static float cachedChopperTicks = Float.NaN;
    private static Map<String, Matrix4f> cachedGunshipDeskPose;
    /**
     * Single-entry cache for gunshipOperator, keyed by the exact sample frame. The NaN start value
     * never compares equal, so the first call always computes.
     */
    private static Frame cachedGunshipOperator;
    private static float cachedGunshipOperatorFrame = Float.NaN;
    /**
     * Computed once from whichever clip gunshipOperator first receives, then reused for every
     * later sample until clearCache.
     */
    private static float cachedGunshipEndElevation = Float.NaN;
    /**
     * Skeleton-space point that gunshipOperator re-aims the camera toward.
     */
    private static final Vector3f GUNSHIP_SCREEN = new Vector3f(84.06257F, -28.469687F, 124.475136F);
    /**
     * Only x and y are used, as the target for the midpoint of the hip joints.
     */
    private static final Vector3f GUNSHIP_CUSHION = new Vector3f(85.03924F, 78.34581F, 54.84854F);
    private static final float GUNSHIP_CABIN_FLOOR_SOURCE_Z = 131.35043F;
    private static final float GUNSHIP_CABIN_SOURCE_Y = 160.0F;
    private static final GunshipCabinLighting.Profile GUNSHIP_CABIN_LIGHTS = new GunshipCabinLighting.Profile(-1.5999999F, -1.3135043F, 0.0F);
    private static final float GUNSHIP_SEAT_REFERENCE_FRAME = 70.0F;

    private OriginalStreakAnimations() {
    }

    /**
     * Resetting the NaN keys matters as much as nulling the objects, because the float-equality
     * cache checks would otherwise match stale frames.
     */
    static void clearCache() {
        CLIPS.clear();
        skeleton = null;
        cachedChopper = null;
        cachedChopperTicks = Float.NaN;
        cachedGunshipDeskPose = null;
        cachedGunshipOperator = null;
        cachedGunshipOperatorFrame = Float.NaN;
        cachedGunshipEndElevation = Float.NaN;
    }

    /**
     * Resolves zalvinex:mw/animations/<id>.json. A missing resource, malformed JSON or a
     * non-object root ends in an exception, which bones and clip catch.
     */
    private static JsonObject json(String id) throws IOException {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/animations/" + id + ".json");
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(location).openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Parses every entry's n (name), p (parent index), lp, lr and s into a Bone, in array order.
     * Any failure clears the partial list, so the skeleton is all-or-nothing. The immutable result
     * is cached even when empty.
     */
    private static List<Bone> bones() {
        if (skeleton != null) return skeleton;
        ArrayList<Bone> loaded = new ArrayList<>();
        try {
            for (JsonElement item : json("fp_reference_skeleton").getAsJsonArray("bones")) {
                JsonObject b = item.getAsJsonObject();
                loaded.add(new Bone(b.get("n").getAsString(), b.get("p").getAsInt(), vector(b.getAsJsonArray("lp")), quaternion(b.getAsJsonArray("lr")), vector(b.getAsJsonArray("s"))));
            }
        } catch (IOException | RuntimeException failure) {
            loaded.clear();
        }
        return skeleton = List.copyOf(loaded);
    }

    /**
     * computeIfAbsent stores the Optional, so each id is parsed at most once and a failure is also
     * cached. Callers receive null for a failed clip.
     */
    private static Clip clip(String id) {
        return CLIPS.computeIfAbsent(id, key -> {
            try {
                return Optional.of(new Clip(json(key)));
            } catch (IOException | RuntimeException failure) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static Vector3f vector(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /**
     * Components are read as x, y, z, w, following the JOML constructor, and normalized so that
     * slightly off-unit data still gives a pure rotation.
     */
    private static Quaternionf quaternion(JsonArray a) {
        return new Quaternionf(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()).normalize();
    }

    /**
     * Local bind transform relative to the bone at index parent. A negative parent makes the bone
     * a root.
     */
    private record Bone(String name, int parent, Vector3f position, Quaternionf rotation, Vector3f scale) {
    }

    /**
     * frame is a clip frame number already clamped to the clip's last frame. device selects which
     * model accompanies the hands.
     */
    private record Selection(String id, float frame, String device) {
    }

    /**
     * Ticks convert to seconds at 20 per second, and negative ticks count as zero. The checks run
     * in order, so the excluded-reward list at the call/confirmed stage returns null before any
     * fallback can pick a tablet.
     */
    private static Selection select(String reward, String stage, float ticks) {
        float seconds = Math.max(0.0F, ticks) / 20.0F;
        // Float.MAX_VALUE times fps overflows to infinity, and single's min with last still yields
        // last, so targeting holds the final raised pose.
        if (stage.equals("targeting")) return single("scene_vm_ks_tablet_raise", Float.MAX_VALUE, "tablet");
        if (stage.equals("remote_call")) return sequence(seconds, "tablet", "scene_vm_ks_tablet_raise", "scene_vm_ks_tablet_fire_tap");
        if (stage.equals("entry")) return switch (reward) {
            case "chopper_gunner" -> single("chopper_intro", seconds, "none");
            case "gunship" -> single("gunship_intro", seconds, "station");
            default -> null;
        };
        // Only remote rewards and precision_airstrike play the tablet drop on exit. Every other
        // reward gets nothing.
        if (stage.equals("exit")) return !StreakTimings.remoteReward(reward) && !reward.equals("precision_airstrike") ? null : single("scene_vm_ks_tablet_drop", seconds, "tablet");
        if (!stage.equals("call") && !stage.equals("confirmed")) return null;
        if (reward.equals("cluster_mine") || reward.equals("precision_airstrike")
                || reward.equals("mortar_strike") || reward.equals("care_package")
                || reward.equals("emergency_airdrop") || reward.equals("juggernaut")) return null;
        if (reward.equals("sentry_gun")) return single(stage.equals("confirmed") ? "sentry_deploy" : "sentry_raise", seconds, "sentry");
        // The bomb raise covers only the first 40 ticks (2 s) of the call stage. Later ticks fall
        // through to the checks below.
        if (stage.equals("call") && reward.equals("bomb_drone") && ticks < 40.0F) return single("bomb_raise", seconds, "bomb");
        if (stage.equals("call") && StreakTimings.phoneReward(reward)) return single("scene_vm_gesture_killstreak_smartphone_short", seconds, "phone");
        // Apart from the sentry handled above, only these three rewards animate at the confirmed
        // stage.
        if (stage.equals("confirmed") && !reward.equals("sae") && !reward.equals("vtol_jet") && !reward.equals("stealth_bomber")) return null;
        if (reward.equals("sae") || reward.equals("vtol_jet") || reward.equals("stealth_bomber"))
            return stage.equals("call") ? single("scene_vm_ks_tablet_raise", seconds, "tablet")
                    : sequence(seconds, "tablet", "scene_vm_ks_tablet_fire_tap", "scene_vm_ks_tablet_drop");
        if (reward.equals("mgb")) return sequence(seconds, "tablet", "scene_vm_ks_tablet_tac_nuke_raise", "scene_vm_ks_tablet_tac_nuke_drop");

        // For remote rewards the tablet starts after remoteTabletOffset ticks. With an offset of
        // 30 and ticks of 50, the sequence time is 2.5 − 1.5 = 1.0 s. Before the offset the time
        // clamps to 0, which holds the first raise frame.
        boolean remote = stage.equals("call") && StreakTimings.remoteReward(reward);
        return remote
                ? sequence(Math.max(0.0F, seconds - StreakTimings.remoteTabletOffset(reward) / 20.0F), "tablet", "scene_vm_ks_tablet_raise", "scene_vm_ks_tablet_fire_tap")
                : sequence(seconds, "tablet", "scene_vm_ks_tablet_raise", "scene_vm_ks_tablet_fire_tap", "scene_vm_ks_tablet_drop");
    }

    /**
     * Example at 30 fps: 0.5 s gives frame 15, and any time past the clip clamps to last.
     */
    private static Selection single(String id, float seconds, String device) {
        Clip c = clip(id);
        return c == null ? null : new Selection(id, Math.min(c.last, seconds * c.fps), device);
    }

    /**
     * Walks the clips in order, subtracting each clip's duration (last / fps) until the time falls
     * inside one. The final clip absorbs any remaining time and clamps to its last frame. Example:
     * a first clip of 1.0 s and a time of 1.5 s gives the second clip at 0.5 s. If any clip fails
     * to load, the result is null.
     */
    private static Selection sequence(float seconds, String device, String... ids) {
        for (int i = 0; i < ids.length; i++) {
            Clip c = clip(ids[i]);
            if (c == null) return null;
            float length = c.last / c.fps;
            if (seconds <= length || i == ids.length - 1)
                return new Selection(ids[i], Math.min(c.last, seconds * c.fps), device);
            seconds -= length;
        }
        return null;
    }

    /**
     * Probes at time 0 only. It also requires a loaded skeleton, plus the device model for tablet,
     * sentry and bomb selections. Other device kinds need only the selection.
     */
    public static boolean available(String reward, String stage) {
        Selection s = select(reward, stage, 0.0F);
        return s != null && !bones().isEmpty()
                && (!s.device.equals("tablet") || ImportedCastModel.get(TabletScreens.modelId(reward)) != null)
                && (!s.device.equals("sentry") || ImportedCastModel.get("sentry_vm") != null)
                && (!s.device.equals("bomb") || ImportedCastModel.get("bomb_drone_vm") != null);
    }

    public static String actionId(String reward, String stage, float ticks) {
        Selection selected = select(reward, stage, ticks);
        return selected == null ? "" : selected.id;
    }

    /**
     * Returns false when nothing was drawn, so the caller can fall back. It returns true once
     * hands were drawn, or when the phone gesture is past frame 44 and intentionally shows
     * nothing.
     */
    public static boolean render(String reward, String stage, float ticks, PoseStack pose, MultiBufferSource buffers, int light, TabletHandModel skinHands, ResourceLocation skin) {
        if (stage.equals("entry") && reward.equals("chopper_gunner")) return false;
        Selection selection = select(reward, stage, ticks);
        if (selection == null) return false;
        // The phone gesture ends with the hand lowered out of view
        if (selection.device.equals("phone") && selection.frame >= 44.0F) return true;
        // If the skeleton failed to load there are no bone matrices to drive the hands.
        if (bones().isEmpty()) return false;
        ImportedCastModel arms = ImportedCastModel.get("fp_arms");
        Clip action = clip(selection.id);
        // The gunship entry uses the re-seated, re-aimed operator pose. Every other selection uses
        // the clip's raw frame.
        Frame frame = stage.equals("entry") && reward.equals("gunship") ? gunshipOperator(action, selection.frame) : action.frame(selection.frame);
        boolean leftOnly = selection.device.equals("phone");
        LocalPlayer player = Minecraft.getInstance().player;
        // While the juggernaut chest piece is worn, the imported arm model replaces the skin
        // hands, but only if that model loaded.
        boolean juggernaut = player != null && player.getItemBySlot(EquipmentSlot.CHEST).is(ArmorKit.CHEST.get());
        if (juggernaut && arms != null) {
            arms.renderFirstPersonArms(pose, buffers, light, OverlayTexture.NO_OVERLAY, frame.cameraBones, leftOnly);
        } else {
            skinHands.renderTrackedHands(pose, buffers, skin, light, frame.cameraBones, leftOnly);
        }
        if (!selection.device.equals("sentry") && !selection.device.equals("bomb")) {
            if (selection.device.equals("tablet")) {
                // Falls back to tablet_uav when the reward's own first-person tablet model is
                // missing.
                ImportedCastModel tablet = ImportedCastModel.get(TabletScreens.firstPersonModelId(reward));
                if (tablet == null) tablet = ImportedCastModel.get("tablet_uav");
                if (tablet != null) {
                    // The tablet hangs from tag_weapon, then tag_accessory as animated by the clip
                    // over an identity bind. Each tablet bone is then posed by the same clip over
                    // its own bind. A bone whose parent has not been built yet attaches directly
                    // to the accessory, so bindBones should list parents first.
                    Matrix4f anchor = frame.global.get("tag_weapon");
                    if (anchor != null) {
                        Matrix4f accessory = new Matrix4f(anchor).mul(action.local("tag_accessory", selection.frame, new Vector3f(), new Quaternionf(), new Vector3f(1.0F)));
                        HashMap<String, Matrix4f> equipment = new HashMap<>();
                        for (ImportedCastModel.Bone bone : tablet.bindBones()) {
                            Matrix4f source;
                            if (bone.parent() < 0) {
                                source = new Matrix4f(accessory);
                            } else {
                                ImportedCastModel.Bone parent = tablet.bindBones().get(bone.parent());
                                Matrix4f parentMatrix = equipment.get(parent.name());
                                source = new Matrix4f(parentMatrix == null ? accessory : parentMatrix)
                                        .mul(action.local(bone.name(), selection.frame, bone.localPosition(), bone.localRotation(), bone.scale()));
                            }
                            equipment.put(bone.name(), source);
                        }
                        // Runs only after the loop, because children above multiply their parents'
                        // skeleton-space matrices, not camera-space ones.
                        equipment.replaceAll((name, source) -> new Matrix4f(frame.cameraInverse).mul(source));
                        tablet.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, equipment, TabletScreens.materialTextures(reward));
                        if (stage.equals("targeting")) TabletTargeting.surface(tablet);
                    }
                }
            } else if (selection.device.equals("phone")) {
                ImportedCastModel phone = ImportedCastModel.get("phone_native_vm");
                Matrix4f attach = frame.cameraBones.get("tag_accessory_left");
                // The phone is visible only for frames 10 up to, but not including, 41. It is
                // rigidly placed at its bind world pose under the left accessory tag, with no
                // per-bone animation.
                if (phone != null && attach != null && selection.frame >= 10.0F && selection.frame < 41.0F) {
                    HashMap<String, Matrix4f> equipment = new HashMap<>();
                    for (ImportedCastModel.Bone bone : phone.bindBones()) {
                        equipment.put(bone.name(), new Matrix4f(attach).translate(bone.worldPosition()).rotate(bone.worldRotation()).scale(bone.scale()));
                    }
                    phone.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, equipment, ScenePhoneScreen.materials(reward, ticks));
                } else if (phone == null && attach != null) {
                    // The binding is computed once per clip from frame 32, or from the last frame
                    // if the clip is shorter. It is cached on the Clip until clearCache discards
                    // it. It inverts the camera-space rotation at that reference, then tilts −12°
                    // about X and 4° about Z.
                    if (action.phoneBinding == null) {
                        Matrix4f reference = action.frame(Math.min(32.0F, action.last)).cameraBones.get("tag_accessory_left");
                        action.phoneBinding = TabletHandModel.sourceCameraMatrix(reference)
                                .getNormalizedRotation(new Quaternionf()).invert()
                                .rotateX((float) Math.toRadians(-12.0)).rotateZ((float) Math.toRadians(4.0));
                    }
                    skinHands.renderTrackedCompact(pose, buffers, light, attach, action.phoneBinding, ticks, reward);
                }
            }
        } else {
            ImportedCastModel equipment = ImportedCastModel.get(selection.device.equals("sentry") ? "sentry_vm" : "bomb_drone_vm");
            if (equipment != null) {
                // Sentry and bomb models are sampled from the same clip as the arms, in the
                // model's own space.
                Map<String, Matrix4f> source = sampleModel(action, selection.frame, equipment);
                ImportedCastModel.Bone root = equipment.bindBones().stream().filter(bone -> bone.parent() < 0).findFirst().orElse(null);
                Matrix4f matched = root == null ? null : frame.global.get(root.name());
                Matrix4f anchor = frame.global.get("tag_weapon");
                // When the skeleton has a bone named like the model's root, the placement is the
                // skeleton matrix times the inverse sampled root matrix, so the root lands exactly
                // on that bone. Otherwise tag_weapon is used. If neither exists, nothing is drawn,
                // but the method still returns true.
                Matrix4f placement = matched != null ? new Matrix4f(matched).mul(new Matrix4f(source.get(root.name())).invert()) : anchor;
                if (placement != null) {
                    Matrix4f view = new Matrix4f(frame.cameraInverse).mul(placement);
                    source.replaceAll((name, matrix) -> new Matrix4f(view).mul(matrix));
                    equipment.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, source);
                }
            }
        }
        return true;
    }

    public record ChopperScene(
            ImportedCastModel helicopter,
            Map<String, Matrix4f> vehicle,
            Map<String, Matrix4f> player,
            Map<String, Matrix4f> rest,
            Matrix4f camera
    ) {
    }

    /**
     * Shifts the whole pose in x and y so the midpoint of the two hip joints sits on the cushion
     * point, leaving z unchanged. Example: hips at (80, 70) and (90, 76) give a midpoint of (85,
     * 73), so the translation is about (0.039, 5.346, 0). Without both hips, the identity is
     * returned.
     */
    private static Matrix4f gunshipSeatPlacement(Frame source) {
        Matrix4f left = source.global.get("j_hip_le");
        Matrix4f right = source.global.get("j_hip_ri");
        if (left == null || right == null) {
            return new Matrix4f();
        }
        Vector3f pelvis = left.getTranslation(new Vector3f()).add(right.getTranslation(new Vector3f())).mul(0.5F);
        return new Matrix4f().translation(GUNSHIP_CUSHION.x - pelvis.x, GUNSHIP_CUSHION.y - pelvis.y, 0.0F);
    }

    /**
     * Inclusive: a bone counts as its own descendant. The depth bound stops the parent walk after
     * as many steps as there are bones, even if parent indices form a loop. An unknown name
     * returns false.
     */
    private static boolean descendantOf(String name, String ancestor) {
        List<Bone> rig = bones();
        int node = -1;
        for (int i = 0; i < rig.size(); i++) {
            if (rig.get(i).name.equals(name)) {
                node = i;
                break;
            }
        }
        for (int depth = 0; node >= 0 && depth < rig.size(); depth++, node = rig.get(node).parent) {
            if (rig.get(node).name.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes back part of the seat shift from arm bones so the hands stay near their original desk
     * contact. The wrist subtree keeps none of the shift, the front twist keeps a quarter, and the
     * elbow subtree keeps half. The wrist test comes first because wrist bones are also elbow
     * descendants. Example: a seat shift of 4 in x moves an elbow bone back by 2, for a net +2.
     * The matrices are changed in place.
     */
    private static void keepGunshipDeskContacts(Map<String, Matrix4f> global, Vector3f seat) {
        global.forEach((name, matrix) -> {
            for (String side : new String[]{"le", "ri"}) {
                float retained = -1.0F;
                if (descendantOf(name, "j_wrist_" + side)) retained = 0.0F;
                else if (name.startsWith("j_wristfronttwist1_" + side)) retained = 0.25F;
                else if (descendantOf(name, "j_elbow_" + side) || name.equals("j_elbowdq_" + side)) retained = 0.5F;
                if (retained >= 0.0F) {
                    matrix.m30(matrix.m30() - seat.x * (1.0F - retained)).m31(matrix.m31() - seat.y * (1.0F - retained)).m32(matrix.m32() - seat.z * (1.0F - retained));
                    break;
                }
            }
        });
    }

    /**
     * Re-seats the clip pose on the cushion, keeps the arm contacts, slides head and camera-rig
     * bones in x so the camera lines up with the screen point, and rebuilds tag_camera's rotation
     * to face the screen. Only the latest sample is cached.
     */
    private static Frame gunshipOperator(Clip player, float sample) {
        if (cachedGunshipOperator != null && cachedGunshipOperatorFrame == sample) {
            return cachedGunshipOperator;
        }
        Frame original = player.frame(sample);
        Matrix4f seat = gunshipSeatPlacement(original);
        Vector3f correction = seat.getTranslation(new Vector3f());
        Map<String, Matrix4f> global = new HashMap<>();
        // Each entry is a new matrix, because JOML's mul writes into the seat copy. The clip's own
        // cached frame is therefore never altered by the in-place edits that follow.
        original.global.forEach((name, matrix) -> global.put(name, new Matrix4f(seat).mul(matrix)));
        keepGunshipDeskContacts(global, correction);
        Matrix4f camera = global.get("tag_camera");
        if (camera != null) {
            // Makes the camera's x equal the screen's x by shifting x only on bones under j_head
            // or tag_cambone.
            float recenter = GUNSHIP_SCREEN.x - camera.m30();
            global.forEach((name, matrix) -> {
                if (descendantOf(name, "j_head") || descendantOf(name, "tag_cambone")) matrix.m30(matrix.m30() + recenter);
            });
            Quaternionf rotation = camera.getNormalizedRotation(new Quaternionf());
            Vector3f forward = rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            // Treats local +X as the camera's forward direction. current is its heading in the XY
            // plane, and desired is the heading toward the screen.
            float current = (float) Math.atan2(forward.y, forward.x);
            float desired = (float) Math.atan2(GUNSHIP_SCREEN.y - camera.m31(), GUNSHIP_SCREEN.x - camera.m30());
            if (Float.isNaN(cachedGunshipEndElevation)) {
                Matrix4f endpoint = player.frame(player.last).global.get("tag_camera");
                Vector3f endForward = endpoint == null
                        ? new Vector3f(1.0F, 0.0F, 0.0F)
                        : endpoint.getNormalizedRotation(new Quaternionf()).transform(new Vector3f(1.0F, 0.0F, 0.0F));
                cachedGunshipEndElevation = (float) Math.atan2(endForward.z, Math.hypot(endForward.x, endForward.y));
            }
            float originalElevation = (float) Math.atan2(forward.z, Math.hypot(forward.x, forward.y));
            Vector3f target = new Vector3f(GUNSHIP_SCREEN).sub(camera.getTranslation(new Vector3f()));
            // The pitch to the screen is offset by how far the clip's elevation currently differs
            // from its final elevation. On the last frame the offset is zero and the camera looks
            // straight at the screen, while earlier frames keep the clip's own up-and-down motion.
            float targetElevation = (float) Math.atan2(target.z, Math.hypot(target.x, target.y))
                    + originalElevation
                    - cachedGunshipEndElevation;
            Vector3f leftAxis = new Vector3f(-(float) Math.sin(desired), (float) Math.cos(desired), 0.0F);
            // Applies the yaw correction about Z to the clip rotation first, then pitches about
            // the horizontal axis perpendicular to the new heading. Only tag_camera is replaced,
            // with its position kept. The Frame built next derives cameraBones from this re-aimed
            // camera.
            Quaternionf aimed = new Quaternionf()
                    .rotateAxis(originalElevation - targetElevation, leftAxis.x, leftAxis.y, leftAxis.z)
                    .mul(new Quaternionf().rotateZ(desired - current).mul(rotation));
            camera = new Matrix4f().translation(camera.getTranslation(new Vector3f())).rotate(aimed);
            global.put("tag_camera", camera);
        }
        cachedGunshipOperatorFrame = sample;
        return cachedGunshipOperator = new Frame(global);
    }

    /**
     * Same hierarchy walk as Clip.frame, but over the model's bind bones. A bone whose parent has
     * not been placed yet is left in the model's root space.
     */
    private static Map<String, Matrix4f> sampleModel(Clip clip, float time, ImportedCastModel model) {
        Map<String, Matrix4f> result = new HashMap<>();
        for (ImportedCastModel.Bone bone : model.bindBones()) {
            Matrix4f local = clip.local(bone.name(), time, bone.localPosition(), bone.localRotation(), bone.scale());
            if (bone.parent() >= 0) {
                Matrix4f parent = result.get(model.bindBones().get(bone.parent()).name());
                if (parent != null) local = new Matrix4f(parent).mul(local);
            }
            result.put(bone.name(), local);
        }
        return result;
    }

    /**
     * The angle in radians grows linearly with ticks: 1.35 per tick for the main rotor and 2.0 for
     * the tail.
     */
    static void sceneRotors(ImportedCastModel model, Map<String, Matrix4f> globals, float ticks) {
        if (model == null) return;
        spinRotor(model, globals, "tag_main_rotor_static", ticks * 1.35F, true);
        spinRotor(model, globals, "tag_tail_rotor_static", ticks * 2.0F, false);
    }

    /**
     * The hub is the parent of the named static tag, and the spin pivots on the hub's current
     * position. The axis is the hub's bind-relative Z for the main rotor or Y for the tail,
     * carried into the current attitude. The rotation is applied to the hub and every bone under
     * it, each of which must already have an entry in globals. The method does nothing when the
     * tag, hub or hub matrix is missing.
     */
    private static void spinRotor(ImportedCastModel model, Map<String, Matrix4f> globals, String tag, float angle, boolean main) {
        List<ImportedCastModel.Bone> bones = model.bindBones();
        int hub = -1;
        for (int i = 0; i < bones.size(); i++) {
            if (bones.get(i).name().equals(tag)) {
                hub = bones.get(i).parent();
                break;
            }
        }
        if (hub < 0) return;
        ImportedCastModel.Bone hubBone = bones.get(hub);
        Matrix4f current = globals.get(hubBone.name());
        if (current == null) return;
        Vector3f pivot = current.getTranslation(new Vector3f());
        Quaternionf attitude = current.getNormalizedRotation(new Quaternionf()).mul(new Quaternionf(hubBone.worldRotation()).invert());
        Vector3f axis = attitude.transform(main ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        Matrix4f delta = new Matrix4f().translation(pivot).rotate(angle, axis.x, axis.y, axis.z).translate(-pivot.x, -pivot.y, -pivot.z);
        for (int i = 0; i < bones.size(); i++) {
            int p = i;
            for (int depth = 0; p >= 0 && depth < bones.size(); depth++, p = bones.get(p).parent()) {
                if (p == hub) {
                    String name = bones.get(i).name();
                    globals.put(name, new Matrix4f(delta).mul(globals.get(name)));
                    break;
                }
            }
        }
    }

    /**
     * Non-zero only at the entry stage. It measures the raw clip's camera rotation relative to its
     * final frame and returns the X Euler angle in degrees, clamped to ±12. A relative 20°
     * therefore yields 12.
     */
    public static float cameraRoll(String reward, String stage, float ticks) {
        Selection selection = OriginalStreakAnimations.select(reward, stage, ticks);
        if (selection == null || !stage.equals("entry")) return 0.0F;
        Clip action = OriginalStreakAnimations.clip(selection.id);
        Matrix4f camera = action.frame(selection.frame).global.get("tag_camera");
        Matrix4f endpoint = action.frame(action.last).global.get("tag_camera");
        if (camera == null || endpoint == null) return 0.0F;
        Quaternionf delta = endpoint.getNormalizedRotation(new Quaternionf()).invert().mul(camera.getNormalizedRotation(new Quaternionf()));
        Vector3f angles = delta.getEulerAnglesXYZ(new Vector3f());
        return Mth.clamp((float) Math.toDegrees(angles.x), -12.0F, 12.0F);
    }

    /**
     * global is in skeleton space. cameraBones is each matrix premultiplied by the inverse of
     * tag_camera, and falls back to identity when the skeleton has no camera tag.
     */
    private static final class Frame {
        final Map<String, Matrix4f> global;
        final Map<String, Matrix4f> cameraBones;
        final Matrix4f cameraInverse;

        Frame(Map<String, Matrix4f> global) {
            this.global = global;
            Matrix4f camera = global.get("tag_camera");
            this.cameraInverse = camera == null ? new Matrix4f() : new Matrix4f(camera).invert();
            HashMap<String, Matrix4f> converted = new HashMap<>();
            global.forEach((name, matrix) -> converted.put(name, new Matrix4f(cameraInverse).mul(matrix)));
            cameraBones = converted;
        }
    }

    /**
     * Holds the clip's frame rate, last frame and curves keyed by bone then property. It also
     * keeps a single-entry Frame cache and the phone binding that render sets lazily.
     */
    private static final class Clip {
        final float fps;
        final float last;
        final Map<String, Map<String, Curve>> curves = new HashMap<>();

        private float cachedTime = Float.NaN;
        private Frame cached;
        private Quaternionf phoneBinding;

        Clip(JsonObject source) {
            fps = source.get("fps").getAsFloat();
            last = source.get("last_frame").getAsFloat();
            for (JsonElement item : source.getAsJsonArray("curves")) {
                JsonObject c = item.getAsJsonObject();
                curves.computeIfAbsent(c.get("bone").getAsString(), key -> new HashMap<>())
                        .put(c.get("property").getAsString(), new Curve(c));
            }
        }

        /**
         * Starts from the bind pose and overrides only the channels present: tx, ty, tz, sx, sy,
         * sz and rq. A bone with no curves keeps its bind transform. The result composes
         * translation, then rotation, then scale.
         */
        Matrix4f local(String name, float time, Vector3f bindPosition, Quaternionf bindRotation, Vector3f bindScale) {
            Vector3f p = new Vector3f(bindPosition), s = new Vector3f(bindScale);
            Quaternionf q = new Quaternionf(bindRotation);
            Map<String, Curve> channels = curves.get(name);
            if (channels != null) {
                for (int axis = 0; axis < 3; axis++) {
                    Curve c = channels.get("t" + "xyz".charAt(axis));
                    if (c != null) p.setComponent(axis, c.scalar(time, p.get(axis)));
                    c = channels.get("s" + "xyz".charAt(axis));
                    if (c != null) s.setComponent(axis, c.scalar(time, s.get(axis)));
                }
                Curve rotation = channels.get("rq");
                if (rotation != null) q = rotation.rotation(time, q);
            }
            return new Matrix4f().translation(p).rotate(q).scale(s);
        }

        /**
         * Only the most recent time is cached, so alternating between two times recomputes each
         * one. Bones are posed in skeleton order. A parent index out of range, or one not yet
         * placed, leaves the bone unparented.
         */
        Frame frame(float time) {
            if (cached != null && time == cachedTime) return cached;
            HashMap<String, Matrix4f> global = new HashMap<>();
            List<Bone> rest = OriginalStreakAnimations.bones();
            for (Bone bone : rest) {
                Matrix4f local = local(bone.name, time, bone.position, bone.rotation, bone.scale);
                if (bone.parent >= 0 && bone.parent < rest.size()) {
                    Matrix4f parent = global.get(rest.get(bone.parent).name);
                    if (parent != null) local = new Matrix4f(parent).mul(local);
                }
                global.put(bone.name, local);
            }
            cachedTime = time;
            return cached = new Frame(global);
        }
    }

    /**
     * frames holds keyframe numbers, which must be ascending for the binary search. values holds
     * one float per key for scalar channels, or four (x, y, z, w) for rotations. The absolute mode
     * replaces the bind value, while any other mode adds to it scaled by weight, which defaults to
     * 1.
     */
    private static final class Curve {
        final int[] frames;
        final float[] values;
        final String mode;
        final float weight;

        Curve(JsonObject c) {
            frames = new int[c.getAsJsonArray("frames").size()];
            values = new float[c.getAsJsonArray("values").size()];
            for (int i = 0; i < frames.length; i++) frames[i] = c.getAsJsonArray("frames").get(i).getAsInt();
            for (int i = 0; i < values.length; i++) values[i] = c.getAsJsonArray("values").get(i).getAsFloat();
            mode = c.get("mode").getAsString();
            weight = c.has("weight") ? c.get("weight").getAsFloat() : 1.0F;
        }

        /**
         * Finds the last key at or before the frame, returning 0 for times before the first key.
         * For frames [0, 10, 20] and frame 15, m = 1 sets lo = 1, then m = 2 sets hi = 1, so the
         * result is 1.
         */
        int index(float frame) {
            int lo = 0, hi = frames.length - 1;
            while (lo < hi) {
                int m = (lo + hi + 1) / 2;
                if (frames[m] <= frame) lo = m;
                else hi = m - 1;
            }
            return lo;
        }

        /**
         * Clamping holds the edge values outside the key range. For example, 15 between keys 10
         * and 20 gives 0.5.
         */
        float fraction(float time, int lo, int hi) {
            return lo == hi ? 0.0F : Mth.clamp((time - frames[lo]) / (frames[hi] - frames[lo]), 0.0F, 1.0F);
        }

        float scalar(float time, float bind) {
            int lo = index(time), hi = Math.min(lo + 1, frames.length - 1);
            float value = Mth.lerp(fraction(time, lo, hi), values[lo], values[hi]);
            // Additive example: bind 2, an interpolated value of 0.5 and a weight of 0.5 give
            // 2.25.
            return mode.equals("absolute") ? value : bind + value * weight;
        }

        Quaternionf rotation(float time, Quaternionf bind) {
            int lo = index(time), hi = Math.min(lo + 1, frames.length - 1);
            Quaternionf a = quaternion(lo), b = quaternion(hi);
            // Negating b when the dot product is negative makes the slerp take the shorter arc
            // between the two keys.
            if (a.dot(b) < 0) b.mul(-1.0F);
            a.slerp(b, fraction(time, lo, hi)).normalize();
            // In additive mode, the weight (clamped to 0–1) slerps from identity toward the
            // sampled rotation, which is then applied after the bind rotation.
            return mode.equals("absolute") ? a : new Quaternionf(bind).mul(new Quaternionf().slerp(a, Mth.clamp(weight, 0.0F, 1.0F))).normalize();
        }

        Quaternionf quaternion(int index) {
            // Rotation keys are packed four floats per key, so key i starts at values[4i].
            int offset = index * 4;
            return new Quaternionf(values[offset], values[offset + 1], values[offset + 2], values[offset + 3]).normalize();
        }
    }
}
