/*
 * Drives the third-person look of the minigun. It records which entity holds each stack, picks a
 * spin-up, fire or hold clip from the use time, turns that clip's shoulder rotations into humanoid
 * arm angles and exposes the IK wrist targets. It also hides the first-person arm for the local
 * player while the gun is held. body must run for a holder before wielder can return that holder.
 */
package net.zalvinex.render;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.universal.NativeCurveSet;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** M134 controller: spin-up for the first 14 ticks of use, then fire; hold pose when idle. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class NativeMinigunPresentation {
    private NativeMinigunPresentation() {}
    /**
     * The keys are weak and each value is a WeakReference, so the map keeps neither the stack nor
     * the entity alive.
     */
    private static final Map<ItemStack, WeakReference<LivingEntity>> OWNERS =
        new WeakHashMap<ItemStack, WeakReference<LivingEntity>>();

    public static LivingEntity wielder(ItemStack stack) {
        WeakReference<LivingEntity> owner = OWNERS.get(stack);
        // Returns null when body never recorded the stack or when the entity has been collected.
        return owner == null ? null : owner.get();
    }

    private static NativeCurveSet clip(boolean using, int ticks) {
        return NativeCurveSet.get(using ? (ticks < 14 ? "m134_spinup" : "m134_fire") : "m134_hold");
    }

    /**
     * Use ticks map to clip frames at fps/20 per tick. For example, at 30 fps with 10 ticks and a
     * partial of 0.5, spin-up gives 15.75, capped at last. At 20 ticks the fire clip gives 6 × 1.5
     * = 9, wrapped by last, and the wrap divisor is at least 1. The hold clip sways between frames
     * 178 and 182 on world time, which reads as 0 with no level.
     */
    private static float frame(NativeCurveSet clip, boolean using, int ticks, float partial) {
        float clock = Minecraft.getInstance().level == null ? 0.0F
                : Minecraft.getInstance().level.getGameTime() + partial;
        return using
            ? (ticks < 14 ? Math.min(clip.last, (ticks + partial) * clip.fps / 20.0F)
               : ((ticks - 14 + partial) * clip.fps / 20.0F) % Math.max(1.0F, clip.last))
            : Math.min(clip.last, 180.0F + 2.0F * (float) Math.sin(clock * 0.075F));
    }

    /** IK sockets as wrist targets, relative to the source origin and scaled by fit. */
    public static Map<String, Matrix4f> wrists(ImportedCastModel model,
            Map<String, Matrix4f> pose, float fit) {
        HashMap<String, Matrix4f> result = new HashMap<String, Matrix4f>();
        Vector3f origin = model.sourceOrigin();
        for (String side : new String[] { "le", "ri" }) {
            Matrix4f socket = pose.get("tag_ik_loc_" + side);
            // A side with no socket in the pose is skipped, so the map can hold one entry or none.
            if (socket == null) continue;
            Matrix4f transformed = new Matrix4f(socket);
            // Only the translation column changes. For example, a socket x of 5 with origin x 2
            // and fit 0.5 gives 1.5. The rotation and scale stay as they were.
            transformed.m30((socket.m30() - origin.x) * fit)
                .m31((socket.m31() - origin.y) * fit)
                .m32((socket.m32() - origin.z) * fit);
            result.put("j_wrist_" + side, transformed);
        }
        return result;
    }

    public static void body(HumanoidModel<?> model, LivingEntity entity, float age) {
        if (!entity.getMainHandItem().is(ZalvinexMod.M134_MINIGUN.get())) return;
        // Runs on every call while the gun is in the main hand, so the owner entry is refreshed
        // each time.
        OWNERS.put(entity.getMainHandItem(), new WeakReference<LivingEntity>(entity));
        boolean using = entity.isUsingItem();
        int ticks = using ? entity.getTicksUsingItem() : 0;
        NativeCurveSet source = clip(using, ticks);
        // The fractional part of age serves as the partial tick.
        float frame = frame(source, using, ticks, age - (int) age);
        // The reference frame is 0 while firing and 180 while holding, so at that frame the
        // shoulder deltas are zero and the arms sit at their base angles.
        Vector3f left = motion(source, "j_shoulder_le", frame, using ? 0.0F : 180.0F);
        Vector3f right = motion(source, "j_shoulder_ri", frame, using ? 0.0F : 180.0F);
        float sway = (float) Math.sin(age * 0.075F) * 0.015F;
        // Head pitch and yaw are added so the arms follow the view. The shoulder Euler y, z and x
        // feed xRot, yRot and zRot, scaled by 0.6, 0.4 and 0.4, with a shared sway of ±0.015.
        model.rightArm.xRot = -1.08F + model.head.xRot + right.y * 0.6F + sway;
        model.rightArm.yRot = model.head.yRot + right.z * 0.4F;
        model.rightArm.zRot = 0.03F + right.x * 0.4F;
        model.leftArm.xRot = -1.17F + model.head.xRot + left.y * 0.6F + sway;
        model.leftArm.yRot = model.head.yRot + 0.55F + left.z * 0.4F;
        model.leftArm.zRot = -0.15F + left.x * 0.4F;
    }

    private static Vector3f motion(NativeCurveSet clip, String bone, float at, float reference) {
        // The bone is sampled with a zero position, identity rotation and unit scale as defaults,
        // and only the normalized rotation is kept.
        Quaternionf current = clip.local(bone, at, new Vector3f(), new Quaternionf(), new Vector3f(1.0F))
            .getNormalizedRotation(new Quaternionf());
        Quaternionf base = clip.local(bone, reference, new Vector3f(), new Quaternionf(), new Vector3f(1.0F))
            .getNormalizedRotation(new Quaternionf());
        // base⁻¹·current is the rotation from the reference frame to the sampled frame, read back
        // as XYZ Euler angles.
        return base.invert().mul(current).getEulerAnglesXYZ(new Vector3f());
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The vanilla first-person arm is cancelled only for the local player holding the minigun,
        // and only while no streak presentation is busy and no remote view is active.
        if (mc.player == event.getPlayer()
                && mc.player.getMainHandItem().is(ZalvinexMod.M134_MINIGUN.get())
                && !StreakPresentation.busy() && !TacticalClient.remote()) event.setCanceled(true);
    }
}
