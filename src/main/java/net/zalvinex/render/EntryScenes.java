/*
 * Takes over the client camera while a killstreak entry cinematic or the aircraft crash movie
 * plays. active() decides from StreakPresentation or AircraftCrashClient whether a scene runs, and
 * overrideAngles, overrideFov and cameraPosition turn that scene's camera matrix into yaw, pitch,
 * roll, field of view and a world position. Scene vectors are swizzled as (x,y,z) -> (-y, z, -x),
 * scaled by 0.01 when they are positions, and rotated by the attitude of the aircraft the camera
 * entity stands for. The world handler draws the chosen scene after entities and then restores
 * each GL and RenderSystem setting it saved. renderPlayer stretches a lazily built player model
 * over named skeleton bones for scene renderers to call.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.killstreaks.NativeCruiseFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.SceneEntryLibrary;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Drives the killstreak entry cinematics: camera angles, field of view, camera position and the
 * world-space scene rendering, delegating to SceneEntryRenderer, AircraftCrashRenderer and NativeCruiseScene.
 */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class EntryScenes {
    private EntryScenes() {}
    private static final ResourceLocation FLAME = ResourceLocation.withDefaultNamespace("textures/particle/flame.png");
    private static final ResourceLocation HULL = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/entity/tactical_atlas.png");
    /**
     * Yaw in degrees set by begin and zeroed by reset; flightAttitude falls back to it when the
     * camera entity is not a chopper, gunship or cruise unit.
     */
    private static float heading;
    /**
     * Packed light sampled at the camera once per frame in world and handed to whichever scene
     * renderer runs.
     */
    private static int sceneLight;
    /**
     * Built on the first renderPlayer call and reused after that; slimAvatar is the slim-arm
     * variant.
     */
    private static PlayerModel<AbstractClientPlayer> avatar;
    private static PlayerModel<AbstractClientPlayer> slimAvatar;
    public static final int GUNSHIP_FLYPAST = 70;

    public static void begin(float headingDeg) { heading = headingDeg; }
    public static void reset() { heading = 0; }
    /**
     * True for the whole crash movie; otherwise only during the entry stage of a transition, where
     * a gunship entry ends once elapsed reaches SceneEntryLibrary.GUNSHIP_ENTRY while chopper
     * gunner and cruise missile stay active for the whole stage, and any other reward gives false.
     */
    public static boolean active() {
        if (AircraftCrashClient.active()) return true;
        if (!StreakPresentation.transitioning() || !StreakPresentation.currentStage().equals("entry")) return false;
        return switch (StreakPresentation.currentReward()) {
            case "gunship" -> StreakPresentation.elapsed() < SceneEntryLibrary.GUNSHIP_ENTRY;
            case "chopper_gunner", "cruise_missile" -> true;
            default -> false;
        };
    }

    /**
     * Returns false, leaving vanilla angles, when no scene runs or no camera matrix exists. Scene
     * +X is the view direction and scene +Z is up; both pass through worldDirection before
     * becoming yaw and pitch. A cruise missile outside the crash movie takes its rotation from
     * NativeCruiseFlight.cameraRotation instead of the raw matrix.
     */
    public static boolean overrideAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active()) return false;
        Matrix4f camera = camera();
        if (camera == null) return false;
        Quaternionf orientation = !AircraftCrashClient.active() && StreakPresentation.currentReward().equals("cruise_missile")
                ? NativeCruiseFlight.cameraRotation(camera) : camera.getNormalizedRotation(new Quaternionf());
        Vector3f forward = worldDirection(orientation.transform(new Vector3f(1,0,0)));
        Vector3f top = worldDirection(orientation.transform(new Vector3f(0,0,1)));
        // Minecraft yaw convention: world forward (0,0,1) gives 0 and forward (-1,0,0) gives
        // atan2(1,0) = 90; pitch is negated so looking straight up (y = 1) gives -90, and the
        // clamp keeps asin defined when rounding pushes y past 1.
        event.setYaw((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
        event.setPitch((float) -Math.toDegrees(Math.asin(Mth.clamp(forward.y, -1, 1))));
        // Side is world up crossed with forward; it shrinks toward zero when looking straight up
        // or down, where roll has no reference and is left at 0.
        Vector3f side = new Vector3f(0,1,0).cross(forward);
        float roll = 0;
        if (side.lengthSquared() > 0.001f) {
            side.normalize();
            Vector3f expectedTop = new Vector3f(forward).cross(side).normalize();
            // Roll is the angle of the real top vector around forward, measured against the
            // roll-free up that forward x side gives.
            roll = -(float)Math.toDegrees(Math.atan2(top.dot(side), top.dot(expectedTop)));
        }
        // Scaled by the screen effect accessibility option, so a setting of 0 removes roll
        // entirely.
        event.setRoll(roll * Minecraft.getInstance().options.screenEffectScale().get().floatValue());
        return true;
    }
    public static boolean overrideFov(ViewportEvent.ComputeFov event) {
        if (!active()) return false;
        String reward = StreakPresentation.currentReward();
        // Gunship is fixed at 80 and any other reward at 70; chopper gunner holds 75 until elapsed
        // 80, then eases linearly to TacticalClient.fov() over 2 units, e.g. elapsed 81 lands
        // halfway.
        double fov = reward.equals("gunship") ? 80
                : reward.equals("chopper_gunner")
                ? Mth.lerp(Mth.clamp((StreakPresentation.elapsed() - 80.0f) / 2, 0, 1),
                75.0f, TacticalClient.fov())
                : 70.0;
        event.setFOV(fov);
        return true;
    }
    /** Orientation of the aircraft the scene is attached to. */
    private static Quaternionf flightAttitude() {
        if (AircraftCrashClient.active()) return AircraftCrashClient.attitude();
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // Without a matching unit the attitude is the stored heading with level pitch.
        float yaw = heading, pitch = 0;
        if (camera instanceof TacticalUnitEntity unit && (unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                || unit.kind() == TacticalUnitEntity.Kind.GUNSHIP || unit.kind() == TacticalUnitEntity.Kind.CRUISE)) {
            // A remotely controlled cruise missile takes yaw and pitch from TacticalClient rather
            // than from the entity's interpolated flight values.
            if (unit.kind() == TacticalUnitEntity.Kind.CRUISE && TacticalClient.remote()) {
                yaw = TacticalClient.yaw();
                pitch = TacticalClient.pitch();
            } else {
                float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
                yaw = unit.renderFlightYaw(pt);
                pitch = unit.renderFlightPitch(pt);
            }
        }
        // Yaw 180 with pitch 0 gives the identity rotation.
        return new Quaternionf().rotateY((float) Math.toRadians(180 - yaw))
                .rotateX((float) Math.toRadians(-pitch));
    }
    private static Vector3f worldDirection(Vector3f flight) {
        // Scene +X (forward) maps to world -Z and scene +Z (up) to world +Y before the aircraft
        // attitude turns it; the result is normalized because only the direction is used.
        return flightAttitude().transform(new Vector3f(-flight.y, flight.z, -flight.x)).normalize();
    }

    /**
     * Returns null when the vanilla position should stand. Checks run in order: crash movie, then
     * remote cruise control (taken even when no entry is active, with active() passed along), then
     * entry scenes whose camera entity is a TacticalUnitEntity.
     */
    public static Vec3 cameraPosition(Camera camera) {
        if (AircraftCrashClient.active()) {
            Vector3f local = AircraftCrashClient.camera().getTranslation(new Vector3f());
            // Scene translations are in hundredths of a block: a translation of (0,0,300) becomes
            // 3 blocks straight up before the attitude rotates it.
            local = AircraftCrashClient.attitude().transform(new Vector3f(-local.y, local.z, -local.x).mul(0.01f));
            return AircraftCrashClient.origin().add(local.x, local.y, local.z);
        }
        if (TacticalClient.remote() && TacticalClient.state.mode().equals("cruise")
                && camera.getEntity() instanceof TacticalUnitEntity unit)
            return NativeCruiseScene.camera(unit, StreakPresentation.elapsed(), active(),
                    Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        if (!active()) return null;
        Entity entity = camera.getEntity();
        Matrix4f sceneCamera = camera();
        if (!(entity instanceof TacticalUnitEntity) || sceneCamera == null) return null;
        Vector3f local = sceneCamera.getTranslation(new Vector3f());
        local = flightAttitude().transform(new Vector3f(-local.y, local.z, -local.x).mul(0.01f));
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        // The offset is added to the interpolated entity position so the camera follows the
        // aircraft between ticks.
        return entity.getPosition(pt).add(local.x, local.y, local.z);
    }
    private static Matrix4f camera() {
        if (AircraftCrashClient.active()) return AircraftCrashClient.camera();
        String reward = StreakPresentation.currentReward();
        float elapsed = StreakPresentation.elapsed();
        // Gunship and chopper gunner read SceneEntryRenderer and every other reward reads
        // NativeCruiseFlight; callers treat a null matrix as no override.
        return reward.equals("gunship") || reward.equals("chopper_gunner")
                ? SceneEntryRenderer.camera(reward, elapsed) : NativeCruiseFlight.camera(elapsed);
    }

    // Renders the active entry scene after entities, saving and restoring the GL state it touches.
    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Runs only at the after-entities stage, only while a scene is active, and not during a
        // shadow pass reported by OptionalShaderCompat.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !active()
                || OptionalShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (!mc.player.isAlive()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Pending batches are flushed first so vanilla geometry draws under the state it was
        // queued with, not under the scene's matrices.
        buffers.endBatch();

        // GL state is read directly so the finally block can put back exactly what was set before.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int[] blendState = {
                GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)};
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The event's view matrix is pushed for the scene, while copies of the previous projection
        // and shader color are kept for restoring.
        modelView.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        try {
            PoseStack pose = new PoseStack();
            // The pose starts as the inverse of the view matrix, which cancels the view the
            // model-view stack applies, so scene renderers place vertices relative to the camera
            // eye.
            pose.mulPose(new Matrix4f(event.getModelViewMatrix()).invert());
            TacticalClient.cinematicShake(pose);
            float elapsed = StreakPresentation.elapsed();
            sceneLight = AircraftLighting.at(mc.level, event.getCamera().getPosition());
            if (AircraftCrashClient.active()) {
                AircraftCrashRenderer.movie(elapsed, pose, buffers, sceneLight);
            } else {
                switch (StreakPresentation.currentReward()) {
                    case "gunship", "chopper_gunner" -> SceneEntryRenderer.draw(StreakPresentation.currentReward(), elapsed,
                            pose, buffers, sceneLight);
                    case "cruise_missile" -> NativeCruiseScene.movie(pose, buffers, sceneLight, elapsed);
                }
            }
        } finally {
            // The inner try makes the state restore run even if the final flush throws.
            try {
                buffers.endBatch();
            } finally {
                RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
                RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
                modelView.popMatrix(); RenderSystem.applyModelViewMatrix();
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
                RenderSystem.depthFunc(depthFunc);
                RenderSystem.depthMask(depthMask);
                RenderSystem.blendFuncSeparate(blendState[0], blendState[1], blendState[2], blendState[3]);
            }
        }
    }

    /** Draws a player skin stretched over the given skeleton bones. */
    public static void renderPlayer(PoseStack pose, MultiBufferSource buffers, int light,
                                    ResourceLocation skin, boolean slim,
                                    Map<String, Matrix4f> bones, Map<String, Matrix4f> rest) {
        // Both models bake once and stay in static fields; part resets each part's pose before
        // drawing, so shared state left by earlier calls has no effect.
        if (avatar == null) avatar = new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot(), false);
        if (slimAvatar == null) slimAvatar = new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64).bakeRoot(), true);
        PlayerModel<AbstractClientPlayer> model = slim ? slimAvatar : avatar;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        // Each limb spans two joints and is skipped when either is missing, so a partial skeleton
        // draws only the limbs it has; 0.75 is the model length the joint distance is divided by.
        segment(model.body, model.jacket, "j_neck", "j_mainroot", 0.75f, pose, consumer, light, bones, rest);
        segment(model.leftArm, model.leftSleeve, "j_shoulder_le", "j_wrist_le", 0.75f, pose, consumer, light, bones, rest);
        segment(model.rightArm, model.rightSleeve, "j_shoulder_ri", "j_wrist_ri", 0.75f, pose, consumer, light, bones, rest);
        segment(model.leftLeg, model.leftPants, "j_hip_le", "j_ankle_le", 0.75f, pose, consumer, light, bones, rest);
        segment(model.rightLeg, model.rightPants, "j_hip_ri", "j_ankle_ri", 0.75f, pose, consumer, light, bones, rest);
        // The head is only drawn when its bone sits far enough from the origin.
        Matrix4f head = bones.get("j_head");
        if (head != null && position(head).length() > 0.38f) {
            Vector3f top = position(head);
            pose.pushPose();
            try {
                // The head sits at its joint, turned by the joint's change from rest, flipped 180
                // degrees around Z and shrunk to 0.7.
                pose.translate(top.x, top.y, top.z); pose.mulPose(rotation("j_head", bones, rest));
                pose.mulPose(Axis.ZP.rotationDegrees(180f)); pose.scale(0.7f, 0.7f, 0.7f);
                part(model.head, pose, consumer, light); part(model.hat, pose, consumer, light);
            } finally { pose.popPose(); }
        }
    }
    /**
     * Places one model part so its +Y axis runs from joint from toward joint to, stretching Y by
     * measured / length: with length 0.75, joints 1.5 blocks apart scale Y by 2, while X and Z
     * stay at 0.8.
     */
    private static void segment(ModelPart bone, ModelPart overlay, String from, String to, float length,
                                PoseStack pose, VertexConsumer consumer, int light,
                                Map<String, Matrix4f> bones, Map<String, Matrix4f> rest) {
        if (!bones.containsKey(from) || !bones.containsKey(to)) return;
        Vector3f start = position(bones.get(from));
        Vector3f down = position(bones.get(to)).sub(start);
        float measured = down.length();
        // Joints closer than 0.01 give no usable direction, so nothing is drawn.
        if (measured < 0.01f) return;
        down.normalize();
        Vector3f forward = rotation(from, bones, rest).transform(new Vector3f(0, 0, 1));
        // Removes the part of the bone's rotated +Z that lies along the limb, leaving forward
        // perpendicular to down; when the two are nearly parallel the twist is unknown and a
        // shortest-arc turn from +Y is used instead.
        forward.sub(new Vector3f(down).mul(forward.dot(down)));
        Quaternionf orientation;
        if (forward.lengthSquared() < 0.001f) {
            orientation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), down);
        } else {
            forward.normalize(); Vector3f side = new Vector3f(down).cross(forward).normalize();
            // Side = down x forward makes (side, down, forward) a right-handed orthonormal basis,
            // so the quaternion maps model X, Y, Z onto those columns.
            orientation = new Quaternionf().setFromNormalized(new Matrix3f()
                    .setColumn(0, side).setColumn(1, down).setColumn(2, forward));
        }
        pose.pushPose();
        try {
            pose.translate(start.x, start.y, start.z); pose.mulPose(orientation);
            pose.scale(0.8f, measured / length, 0.8f); part(bone, pose, consumer, light); part(overlay, pose, consumer, light);
        } finally { pose.popPose(); }
    }
    /** Bone rotation relative to its rest pose, converted into world axes. */
    private static Quaternionf rotation(String name, Map<String, Matrix4f> bones, Map<String, Matrix4f> rest) {
        // A bone missing from either map yields the identity, leaving the part unrotated.
        if (!bones.containsKey(name) || !rest.containsKey(name)) return new Quaternionf();
        Matrix4f current = new Matrix4f().rotate(bones.get(name).getNormalizedRotation(new Quaternionf()));
        Matrix4f base = new Matrix4f().rotate(rest.get(name).getNormalizedRotation(new Quaternionf()).invert());
        // toBlock maps (x,y,z) to (-y, z, -x), the same swizzle as position; conjugating current
        // times inverse rest by it expresses the bone's change from rest in world axes.
        Matrix4f toBlock = new Matrix4f().m00(0).m01(0).m02(-1).m10(-1).m11(0).m12(0).m20(0).m21(1).m22(0);
        return new Matrix4f(toBlock).mul(current).mul(base).mul(new Matrix4f(toBlock).invert()).getNormalizedRotation(new Quaternionf());
    }
    /** Bone translation swizzled into world axes and scaled down by 100. */
    private static Vector3f position(Matrix4f source) {
        Vector3f local = source.getTranslation(new Vector3f());
        // Example: a translation of (100, 0, 50) becomes (0, 0.5, -1).
        return new Vector3f(-local.y, local.z, -local.x).mul(0.01f);
    }
    private static void part(ModelPart bone, PoseStack pose, VertexConsumer consumer, int light) {
        // The part's own offset and angles are zeroed because placement comes entirely from the
        // pose.
        bone.setPos(0, 0, 0); bone.zRot = bone.yRot = bone.xRot = 0;
        bone.render(pose, consumer, light, OverlayTexture.NO_OVERLAY);
    }
}
