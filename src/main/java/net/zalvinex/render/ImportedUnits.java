/*
 * Draws tactical unit entities in the world from imported cast models. The unit's kind, and for
 * bombs its stage, picks a model identifier, and the squared camera distance picks a detail tier.
 * render then orients the pose stack and asks mechanicalPose for per-bone matrices that spin
 * rotors, wheels and propellers, aim turrets and drive sentry recoil. It draws the body, then any
 * parachute, turret, canopy or door attached at the full model's tag bones. Two caches hold state
 * between calls: WORLD_MODELS per identifier and RIGS per model. Each rig's matrices are rewritten
 * on every pose, so a returned pose map is valid only until the next pose of the same model.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.AircraftFlight;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.SceneEntryLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only holder; the private constructor at the end prevents instances.
 */
public final class ImportedUnits {
    /**
     * Weak keys let a rig go once its model is no longer strongly held; each rig keeps reusable
     * matrices and arrays so posing allocates nothing per frame.
     */
    private static final Map<ImportedCastModel, UnitRig> RIGS = new WeakHashMap<>();
    /**
     * A WorldModels whose full model is null is cached as well, so a missing model is not looked
     * up again until clearCache runs.
     */
    private static final Map<String, WorldModels> WORLD_MODELS = new HashMap<>();
    // Models that ship pre-built "_lod_near", "_lod_far" and "_lod_shadow" variants.
    private static final Set<String> SIMPLIFIED = Set.of(new String[]{"crate", "jugg_crate", "parachute",
            "wheelson_body", "wheelson_turret", "sentry_fire_rig", "bomb_drone", "delivery", "chopper",
            "chopper_turret", "overwatch", "gunship", "gunship_side_door", "gunship_rear_top", "gunship_rear_bottom",
            "precision", "su25", "cruise", "vtol", "vtol_turret", "vtol_canopy", "uav", "advanced_uav", "stealth",
            "cluster_mine", "drop_marker_projectile"});

    /**
     * Empties both caches; the next render rebuilds rigs and model lookups on demand.
     */
    static void clearCache() {
        RIGS.clear();
        WORLD_MODELS.clear();
    }

    /**
     * Returns true when the unit was dealt with, including kinds drawn as nothing on purpose
     * (hidden SAE payload, counter UAV, cluster at negative stage), and false when no imported
     * model applies to it.
     */
    public static boolean render(TacticalUnitEntity unit, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (unit.hiddenSaePayload()) {
            return true;
        }
        if (unit.crashing()) {
            return AircraftCrashRenderer.world(unit, partial, pose, buffers, light);
        }
        if (unit.kind() == TacticalUnitEntity.Kind.COUNTER_UAV) return true;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // Squared distance; with no camera entity it is 0, and that value goes to worldTier as is.
        double distance = camera == null ? 0.0D : camera.distanceToSqr(unit);
        String identifier = switch (unit.kind()) {
            case CLUSTER -> "cluster21_body";
            case MINE -> "cluster21_disc";
            case SMOKE_MARKER -> "drop_marker_projectile";
            case UAV -> "uav";
            case BOMB_DRONE -> "bomb_drone";
            case SAE -> "su25";
            case ADVANCED_UAV -> "advanced_uav";
            case STEALTH -> "stealth";
            case OVERWATCH -> "crash_hind";
            case GUNSHIP -> "scene_gunship";
            case CHOPPER -> "scene_chopper";
            case DELIVERY -> "delivery";
            case VTOL -> "vtol";
            case PRECISION -> "precision";
            // The absolute stage is used, so stage -3 and 3 both give the mortar shell; any stage
            // other than ±3 or ±6 yields null and render returns false.
            case BOMB -> switch (Math.abs(unit.stage())) {
                case 3 -> "mortar_shell";
                case 6 -> "fuel_bomb";
                default -> null;
            };
            case CRUISE -> "cruise_native_warhead";
            case SENTRY -> "sentry_fire_rig";
            case WHEELSON -> "wheelson_body";
            case JUGG_CRATE -> "jugg_crate";
            case CRATE -> "crate";
            default -> null;
        };
        // Cruise units go to their own scene renderer with the squared distance before the
        // identifier is used.
        if (unit.kind() == TacticalUnitEntity.Kind.CRUISE) return NativeCruiseScene.world(unit, partial, pose, buffers, light, distance);
        if (unit.kind() == TacticalUnitEntity.Kind.CLUSTER && unit.stage() < 0) return true;
        if (identifier == null) return false;
        WorldModels variants = models(identifier);
        // When the sentry fire rig cannot be loaded, the plain "sentry" model is tried instead.
        if (variants.full == null && unit.kind() == TacticalUnitEntity.Kind.SENTRY) {
            variants = models("sentry");
        }
        if (variants.full == null) return false;
        int tier = ImportedModelQuality.worldTier(distance, unit.groundUnit());
        // Bounds and attachment tags are always read from the full model, so they stay the same
        // whatever detail level is drawn.
        ImportedCastModel sourceRigModel = variants.full;
        ImportedCastModel model = variants.select(tier);
        boolean aircraft = AircraftFlight.aircraft(unit.kind()) || unit.kind() == TacticalUnitEntity.Kind.CRUISE;
        // Ground units interpolate yaw with rotLerp, which takes the short way across the ±180°
        // wrap.
        float bodyYaw = aircraft
                ? unit.renderFlightYaw(partial)
                : Mth.rotLerp(partial, unit.yRotO, unit.getYRot());
        float age = unit.tickCount + partial;
        pose.pushPose();
        try {
            // The VTOL scale is applied first, so it also enlarges every later translation and
            // attachment.
            if (unit.kind() == TacticalUnitEntity.Kind.VTOL) pose.scale(2.5F, 2.5F, 2.5F);
            // A yaw of 90 gives a 90° turn about Y, and a yaw of 0 gives 180°.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
            if (aircraft) {
                // Pitch is applied after yaw, so it tilts about the body's own side axis.
                pose.mulPose(Axis.XP.rotationDegrees(-unit.renderFlightPitch(partial)));
            }
            if (unit.kind() == TacticalUnitEntity.Kind.BOMB
                    && (Math.abs(unit.stage()) == 3 || Math.abs(unit.stage()) == 6)) {
                pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, unit.xRotO, unit.getXRot())));
            }
            if (switch (unit.kind()) { case SENTRY, WHEELSON, CRATE, JUGG_CRATE, CLUSTER, MINE, SMOKE_MARKER -> true; default -> false; }) {
                // Lifts grounded kinds by -sceneMin so the model's lowest point rests on the
                // entity origin; a sceneMin of -0.5 gives a lift of 0.5.
                pose.translate(0.0F, -rig(sourceRigModel).sceneMin, 0.0F);
            }
            // A stage-0 smoke marker tumbles 24° per tick about an axis 0.08 above its origin:
            // move up, rotate, move back; a full turn takes 15 ticks.
            if (unit.kind() == TacticalUnitEntity.Kind.SMOKE_MARKER && unit.stage() == 0) {
                pose.translate(0.0D, 0.08D, 0.0D);
                pose.mulPose(Axis.XP.rotationDegrees(age * 24.0F));
                pose.translate(0.0D, -0.08D, 0.0D);
            }
            // Bones are posed on the selected detail model, not the full one, because that is the
            // model being drawn.
            Map<String, Matrix4f> posed = mechanicalPose(model, unit, bodyYaw, age, partial);
            model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, posed);
            if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && !identifier.startsWith("scene_")) gunshipDoors(sourceRigModel, pose, buffers, light, tier);
            // A crate at negative stage gets a parachute; canopy is non-null only when its full
            // model exists, so rig(canopyModels.full) is always valid here.
            if ((unit.kind() == TacticalUnitEntity.Kind.CRATE
                    || unit.kind() == TacticalUnitEntity.Kind.JUGG_CRATE)
                    && unit.stage() < 0) {
                WorldModels canopyModels = models("parachute");
                ImportedCastModel canopy = canopyModels.select(tier);
                if (canopy != null) {
                    pose.pushPose();
                    try {
                        // Lifts the canopy so its bottom meets the crate top; with crate maxY 1.0
                        // and canopy minY -0.2 the lift is 1.2.
                        pose.translate(0.0F, rig(sourceRigModel).maxY - rig(canopyModels.full).minY, 0.0F);
                        canopy.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, Map.of());
                    } finally {
                        pose.popPose();
                    }
                }
            }
            if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                attachment(sourceRigModel, "tag_turret", "wheelson_turret", unit, bodyYaw, age, partial, pose, buffers, light, tier);
            }
            if (unit.kind() == TacticalUnitEntity.Kind.CHOPPER) {
                attachment(sourceRigModel, "tag_turret", "scene_chopper_turret", unit, bodyYaw, age, partial, pose, buffers, light, tier);
            }
            if (unit.kind() == TacticalUnitEntity.Kind.VTOL) {
                attachment(sourceRigModel, "tag_canopy", "vtol_canopy", unit, bodyYaw, age, partial, pose, buffers, light, tier);
                attachment(sourceRigModel, "tag_turret", "vtol_turret", unit, bodyYaw, age, partial, pose, buffers, light, tier);
            }
        } finally {
            pose.popPose();
        }
        return true;
    }

    /**
     * Draws a child model at a tag bone of the parent. The parent's bind-pose tag, already
     * converted to render axes, is used, but a VTOL takes the animated tag from
     * NativeModelAnimations when that map has it. Nothing is drawn when the child model or the tag
     * is absent.
     */
    private static void attachment(ImportedCastModel parent, String tag, String identifier, TacticalUnitEntity unit, float bodyYaw, float age, float partial, PoseStack pose, MultiBufferSource buffers, int light, int tier) {
        ImportedCastModel model = models(identifier).select(tier);
        if (model == null) return;
        UnitRig rig = rig(parent);
        Matrix4f transform = rig.attachments.get(tag);
        if (transform == null) return;
        if (unit.kind() == TacticalUnitEntity.Kind.VTOL) {
            Map<String, Matrix4f> parentPose = NativeModelAnimations.vtol(parent, unit.nativeClock(partial), unit.departing() || unit.stage() == 2);
            Matrix4f authored = parentPose.get(tag);
            if (authored != null) transform = rig.convertBone(authored);
        }
        pose.pushPose();
        try {
            pose.mulPose(transform);
            // compactTurret is set only for the wheelson turret, so its own tag_turret yaws toward
            // the aim.
            model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, mechanicalPose(model, unit, bodyYaw, age, partial, identifier.equals("wheelson_turret")));
        } finally {
            pose.popPose();
        }
    }

    private static void gunshipDoors(ImportedCastModel parent, PoseStack pose, MultiBufferSource buffers, int light, int tier) {
        // Each door is drawn at its bone in a separate push/pop, so the map's unspecified
        // iteration order does not change the result.
        for (Map.Entry<String, String> entry : Map.of(
                "bone_b4735888", "gunship_side_door",
                "bone_fa32c4a9", "gunship_rear_top",
                "bone_39ca88a", "gunship_rear_bottom").entrySet()) {
            // A negative tier takes the full model directly instead of indexing the detail names.
            ImportedCastModel door = tier < 0 ? models(entry.getValue()).full : models(entry.getValue()).select(tier);
            Matrix4f origin = rig(parent).attachments.get(entry.getKey());
            if (door == null || origin == null) continue;
            pose.pushPose();
            try {
                pose.mulPose(origin);
                door.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, Map.of());
            } finally {
                pose.popPose();
            }
        }
    }

    private static Map<String, Matrix4f> mechanicalPose(ImportedCastModel model, TacticalUnitEntity unit, float bodyYaw, float age, float partial) {
        return mechanicalPose(model, unit, bodyYaw, age, partial, false);
    }

    /**
     * Uses the same flight yaw and tick age that render would, so a crashing unit's rotors and
     * turrets keep their motion.
     */
    static Map<String, Matrix4f> crashMechanicalPose(ImportedCastModel model, TacticalUnitEntity unit, float partial) {
        return mechanicalPose(model, unit, unit.renderFlightYaw(partial), unit.tickCount + partial, partial, false);
    }

    /**
     * Draws a crashing VTOL at the current pose stack; body is non-null only when models.full is,
     * so the attachments below always have a parent. The canopy is drawn only while crashCanopy()
     * is false.
     */
    static void crashVtol(TacticalUnitEntity unit, float partial, PoseStack pose, MultiBufferSource buffers, int light, int tier) {
        WorldModels models = models("vtol");
        ImportedCastModel body = models.select(tier);
        if (body == null) return;
        body.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, crashMechanicalPose(body, unit, partial));
        float yaw = unit.renderFlightYaw(partial);
        float age = unit.tickCount + partial;
        if (!unit.crashCanopy()) attachment(models.full, "tag_canopy", "vtol_canopy", unit, yaw, age, partial, pose, buffers, light, tier);
        attachment(models.full, "tag_turret", "vtol_turret", unit, yaw, age, partial, pose, buffers, light, tier);
    }

    /**
     * Computes posed world matrices for every bone in index order. A bone's delta, its posed world
     * times its inverse bind, carries a parent's motion to each child as delta(parent) ×
     * bind(child). A parent counts only once processed in this pass; a child listed before its
     * parent keeps its bind pose. Gunships get an empty map, and so do rigs with nothing to
     * animate.
     */
    private static Map<String, Matrix4f> mechanicalPose(ImportedCastModel model, TacticalUnitEntity unit, float bodyYaw, float age, float partial, boolean compactTurret) {
        if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) return Map.of();
        if (unit.kind() == TacticalUnitEntity.Kind.VTOL
                && model.bindBones().stream().anyMatch(bone -> bone.name().equals("back_engine_left"))) {
            return NativeModelAnimations.vtol(model, unit.nativeClock(partial), unit.departing() || unit.stage() == 2);
        }
        UnitRig rig = rig(model);
        List<ImportedCastModel.Bone> bones = rig.bones;
        boolean flyingDrone = unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE || unit.kind() == TacticalUnitEntity.Kind.COUNTER_UAV;
        if (rig.mainRotor < 0 && rig.tailRotor < 0 && !rig.hasYaw && !rig.hasBarrel && unit.kind() != TacticalUnitEntity.Kind.WHEELSON && !flyingDrone) return Map.of();
        // The ready flags persist in the cached rig, so they must be cleared before each pass.
        java.util.Arrays.fill(rig.ready, false);
        // Turret yaw relative to the body, wrapped to ±180°, negated, in radians; aim 100 with
        // body 90 gives -10°, about -0.175.
        float turretYaw = -Mth.wrapDegrees(unit.renderAimYaw(partial) - bodyYaw) * Mth.DEG_TO_RAD;
        float turretPitch = unit.renderAimPitch(partial) * Mth.DEG_TO_RAD;
        // The chopper turret follows the aim direction brought into body space by inverting the
        // body's yaw and pitch rotation. Local (0,0,-1) gives yaw 0 and pitch 0; local (-1,0,0)
        // gives yaw π/2.
        if (unit.kind() == TacticalUnitEntity.Kind.CHOPPER) {
            Vec3 aim = Vec3.directionFromRotation(unit.renderAimPitch(partial), unit.renderAimYaw(partial));
            Vector3f local = rig.scratch.rotationY((180.0F - bodyYaw) * Mth.DEG_TO_RAD)
                    .rotateX(-unit.renderFlightPitch(partial) * Mth.DEG_TO_RAD)
                    .invert()
                    .transformDirection(rig.direction.set((float) aim.x, (float) aim.y, (float) aim.z));
            turretYaw = (float) Math.atan2(-local.x, -local.z);
            turretPitch = (float) -Math.atan2(local.y, Math.hypot(local.x, local.z));
        }
        boolean sentryRig = unit.kind() == TacticalUnitEntity.Kind.SENTRY && rig.originalSentry;
        for (int index = 0; index < bones.size(); index++) {
            ImportedCastModel.Bone bone = bones.get(index);
            Matrix4f world = rig.worlds[index].set(rig.bindWorld[index]);
            if (bone.parent() >= 0 && bone.parent() < bones.size() && rig.ready[bone.parent()]) {
                world.set(rig.deltas[bone.parent()]).mul(rig.bindWorld[index]);
            }
            String name = bone.name();
            // Rotor rates are radians per tick of age: at age 10 the main rotor has turned 13.5
            // rad and the tail rotor 20.
            if (index == rig.mainRotor) aroundSourceAxis(rig, world, age * 1.35F, true);
            if (index == rig.tailRotor) aroundSourceAxis(rig, world, age * 2.0F, false);
            // Wheels turn with the walk animation position, negated and scaled by 2.8.
            if (rig.wheel[index]) aroundSourceAxis(rig, world, -unit.walkAnimation.position(partial) * 2.8F, false);
            if (flyingDrone && rig.dronePropeller[index]) aroundSourceAxis(rig, world, age * 2.4F, true);
            if (sentryRig) {
                if (name.equals("tag_turret_yaw") || name.equals("bone_8a57e9dc")) world.rotateZ(turretYaw);
                if (name.equals("tag_turret_pitch") || name.equals("tag_aim_pivot")) world.rotateY(turretPitch);
            } else {
            // && binds tighter than ||: the body yaws its yaw tag unless it is a wheelson, and a
            // compact turret yaws its own tag_turret.
            if (name.equals(rig.hasYaw ? "tag_turret_yaw" : "tag_turret") && unit.kind() != TacticalUnitEntity.Kind.WHEELSON || name.equals("tag_turret") && compactTurret) world.rotateZ(turretYaw);
            // The pitch bone is the first present of tag_turret_pitch, tag_barrel and
            // tag_aim_pivot.
            if (name.equals(rig.hasPitch ? "tag_turret_pitch" : rig.hasBarrel ? "tag_barrel" : "tag_aim_pivot")) world.rotateY(turretPitch);
            }
            // While a sentry fires, the barrel spins 1.8 rad per tick and the recoil bone moves
            // back along X by up to 0.65, following |sin(5·age)|, which repeats every π/5 ticks.
            if (unit.kind() == TacticalUnitEntity.Kind.SENTRY && unit.firing()) {
                if (name.equals("tag_barrel")) world.rotateX(age * 1.8F);
                if (name.equals(sentryRig ? "tag_aim_animated" : "tag_barrel")) {
                    world.translate(-Math.abs(Mth.sin(age * 5.0F)) * 0.65F, 0.0F, 0.0F);
                }
            }
            // An unchanged bone gets an identity delta, so its children stay exactly in bind pose;
            // the test is exact matrix equality.
            if (world.equals(rig.bindWorld[index])) rig.deltas[index].identity();
            else rig.deltas[index].set(world).mul(rig.inverseBind[index]);
            rig.ready[index] = true;
        }
        // The map's values are the rig's own worlds matrices, so the next pose of this model
        // overwrites them.
        return rig.posed;
    }
    /**
     * Holds the full model and up to three detail names. cluster21_ and sae21 names come from
     * NativeArsenalLibrary, scene_ and crash_ names from SceneEntryLibrary, and SIMPLIFIED names
     * take fixed suffixes. Any other identifier gets no detail levels.
     */
    private static final class WorldModels {
        final ImportedCastModel full;
        final String[] levels;
        WorldModels(String identifier) {
            full = ImportedCastModel.get(identifier);
            levels = identifier.startsWith("cluster21_") || identifier.equals("sae21")
                    ? new String[]{NativeArsenalLibrary.lod(identifier, 0), NativeArsenalLibrary.lod(identifier, 1), NativeArsenalLibrary.lod(identifier, 2)}
                    : identifier.startsWith("scene_") || identifier.startsWith("crash_")
                    ? new String[]{SceneEntryLibrary.lod(identifier, 0), SceneEntryLibrary.lod(identifier, 1), SceneEntryLibrary.lod(identifier, 2)}
                    : SIMPLIFIED.contains(identifier)
            ? new String[]{identifier + "_lod_near", identifier + "_lod_far", identifier + "_lod_shadow"}
                            : null;
        }

        /**
         * When detail names exist, tier must be 0 to 2; a missing detail model falls back to the
         * full one.
         */
        ImportedCastModel select(int tier) {
            if (full == null || levels == null) return full;
            ImportedCastModel model = ImportedCastModel.get(levels[tier]);
            return model == null ? full : model;
        }
    }

    private static WorldModels models(String identifier) {
        return WORLD_MODELS.computeIfAbsent(identifier, WorldModels::new);
    }

    // Rotates the bone in place around its own origin.
    private static void aroundSourceAxis(UnitRig rig, Matrix4f world, float radians, boolean source_z) {
        // Builds T(p)·R·T(-p) and pre-multiplies it, so the rotation uses model-space Z or Y axes
        // pivoting at the bone's translation p. It overwrites rig.scratch.
        float x = world.m30();
        float y = world.m31();
        float z = world.m32();
        Matrix4f animation = rig.scratch.translation(x, y, z);
        if (source_z) animation.rotateZ(radians);
        else animation.rotateY(radians);
        world.set(animation.translate(-x, -y, -z).mul(world));
    }
    /**
     * Per-model cache of bind matrices, reusable working matrices, and bone roles found by name
     * when the rig is built.
     */
    private static final class UnitRig {
        final List<ImportedCastModel.Bone> bones;
        final Matrix4f[] bindWorld;
        final Matrix4f[] inverseBind;
        final Matrix4f[] worlds;
        final Matrix4f[] deltas;
        final Map<String, Matrix4f> posed;
        final Map<String, Matrix4f> attachments = new HashMap<>();
        final Matrix4f scratch = new Matrix4f();
        final Vector3f direction = new Vector3f();
        final boolean[] ready;
        final boolean[] wheel;
        final boolean[] dronePropeller;
        final int mainRotor;
        final int tailRotor;
        final boolean hasYaw;
        final boolean hasPitch;
        final boolean hasBarrel;
        final boolean originalSentry;
        final float sceneMin;
        final float minY;
        final float maxY;
        final Matrix4f basis;
        final Matrix4f inverseBasis;
        UnitRig(ImportedCastModel model) {
            // In JOML's column-major setters the basis sends source (x,y,z) to render (-y, z, -x),
            // then scales by sourceUnitScale; source Z becomes up.
            basis = new Matrix4f().m00(0.0F).m01(0.0F).m02(-1.0F).m10(-1.0F).m11(0.0F).m12(0.0F).m20(0.0F).m21(1.0F).m22(0.0F)
                    .scale(model.sourceUnitScale());
            inverseBasis = new Matrix4f(basis).invert();
            bones = model.bindBones();
            int count = bones.size();
            bindWorld = new Matrix4f[count];
            inverseBind = new Matrix4f[count];
            worlds = new Matrix4f[count];
            deltas = new Matrix4f[count];
            ready = new boolean[count];
            wheel = new boolean[count];
            dronePropeller = new boolean[count];
            // Sized so count entries fit under the default 0.75 load factor without rehashing,
            // with at least 16.
            posed = new HashMap<>(Math.max(16, count * 4 / 3 + 1));
            Map<String, Integer> byName = new HashMap<>();
            for (int index = 0; index < count; index++) {
                ImportedCastModel.Bone source = bones.get(index);
                String name = source.name();
                // A duplicated bone name keeps the last index here and in posed.
                byName.put(name, index);
                bindWorld[index] = source.worldMatrix();
                inverseBind[index] = new Matrix4f(bindWorld[index]).invert();
                worlds[index] = new Matrix4f();
                deltas[index] = new Matrix4f();
                posed.put(name, worlds[index]);
                int parent = source.parent();
                // A wheel is a child of a tag_wheel_ bone whose world Z differs from its parent's
                // by more than 10 source units.
                wheel[index] = parent >= 0 && parent < count
                        && bones.get(parent).name().startsWith("tag_wheel_")
                        && Math.abs(source.worldPosition().z - bones.get(parent).worldPosition().z) > 10.0F;
                dronePropeller[index] = name.equals("bone_165f9ff1") || name.equals("bone_9a41abef")
                        || name.equals("bone_3e3322dd") || name.equals("bone_ca9a21a3");
            }
            // rotorParent gives the spinning bone: the static tag's parent when valid, else the
            // tag itself, and -1 when the tag is absent.
            mainRotor = rotorParent(byName, "tag_main_rotor_static");
            tailRotor = rotorParent(byName, "tag_tail_rotor_static");
            hasYaw = byName.containsKey("tag_turret_yaw");
            hasPitch = byName.containsKey("tag_turret_pitch");
            hasBarrel = byName.containsKey("tag_barrel");
            originalSentry = byName.containsKey("bone_8a57e9dc") && byName.containsKey("tag_aim_animated");
            // Attachment tags are stored already converted to render axes with convertBone.
            for (String tag : new String[]{"tag_turret", "tag_canopy", "bone_b4735888", "bone_fa32c4a9", "bone_39ca88a"}) {
                Integer index = byName.get(tag);
                if (index != null) attachments.put(tag, convertBone(bindWorld[index]));
            }
            minY = model.boundsMin().y;
            maxY = model.boundsMax().y;
            // The source origin's Z, scaled, is added to minY because source Z maps to render up.
            sceneMin = minY + model.sourceOrigin().z * model.sourceUnitScale();
        }

        /**
         * Conjugates a source-space bone matrix by the basis, expressing the same transform in
         * render axes.
         */
        Matrix4f convertBone(Matrix4f sourceBone) {
            return new Matrix4f(basis).mul(sourceBone).mul(inverseBasis);
        }

        int rotorParent(Map<String, Integer> byName, String tag) {
            Integer index = byName.get(tag);
            if (index == null) return -1;
            int parent = bones.get(index).parent();
            return parent >= 0 && parent < bones.size() ? parent : index;
        }
    }

    private static UnitRig rig(ImportedCastModel model) {
        // Builds the rig on first use of a model; later calls reuse it and its scratch state.
        return RIGS.computeIfAbsent(model, UnitRig::new);
    }

    private ImportedUnits() {}
}
