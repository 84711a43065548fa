/*
 * Drives a client-side first-person animation state machine for the designator item. tick() runs
 * once per game tick and moves the phase through RAISE, IDLE, FIRE, LOWER and DROP. confirm()
 * starts the fire gesture for a strike id, and renderHands() samples the current frame and draws
 * the tracked arms plus the viewmodel. All state is static and shared: age counts ticks in the
 * current phase, aimAge counts ticks in the current aim transition, and zoom() turns these into a
 * 0..1 aim factor that the public queries read. beginFrame() must run before hand rendering each
 * frame so that renderHands draws at most once per frame.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.render.tablet.TabletHandModel;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TargetingDeviceAnimations {
    /**
     * LOWER is entered only by the spotter family, to play its aim-down and settle clips before
     * the drop; NONE means nothing is animating.
     */
    private enum Phase { NONE, RAISE, IDLE, FIRE, LOWER, DROP }
    private enum Aim { REST, UP, DOWN }
    private static Phase phase = Phase.NONE;
    private static Aim aim = Aim.REST;
    /**
     * reward holds the designator's strike id, and family is "laser" for mortar_strike or
     * "spotter" otherwise, or "" when idle.
     */
    private static String reward = "";
    private static String family = "";
    private static InteractionHand hand = InteractionHand.MAIN_HAND;
    /**
     * Whole ticks spent in the current phase; the partial tick is added only when sampling.
     */
    private static float age;
    private static float aimAge;
    /**
     * Zoom value at the moment the aim last changed, so zoom() interpolates from wherever it was
     * rather than from 0 or 1.
     */
    private static float aimStartZoom;
    private static boolean rendered;
    /**
     * Aim pose captured when the aim changes; sampleAim blends out of it over the first 2 clip
     * ticks.
     */
    private static TargetingAnimationClips.Transform aimFrom;
    /**
     * Frame captured at a phase change and handed to the clip sampler, which blends from it with a
     * weight ramping over 2 clip ticks.
     */
    private static TargetingAnimationClips.Frame transitionFrom;
    private static TabletHandModel hands;
    /**
     * Rates divide clip lengths, so a 33-tick raise clip at 1.65 plays in 20 game ticks.
     */
    private static final float LASER_GESTURE_RATE = 1.65f;
    private static final float SPOTTER_GESTURE_RATE = 1.5f;
    private static final float ADS_RATE = 1.6f;
    private static final float LASER_ZOOM_TICKS = 4f;

    private TargetingDeviceAnimations() {}

    /**
     * Returns "" for anything that is not a designator; any Reward value other than mortar_strike,
     * including a missing one, maps to precision_airstrike.
     */
    private static String reward(ItemStack stack) {
        if (!stack.is(ZalvinexMod.DESIGNATOR.get())) return "";
        String id = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("Reward");
        return id.equals("mortar_strike") ? id : "precision_airstrike";
    }
    /**
     * The item in use takes priority: while using some other item this returns null even if a
     * designator sits in a hand.
     */
    private static InteractionHand held() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        if (player.isUsingItem()) return player.getUseItem().is(ZalvinexMod.DESIGNATOR.get())
                ? player.getUsedItemHand() : null;
        if (player.getMainHandItem().is(ZalvinexMod.DESIGNATOR.get())) return InteractionHand.MAIN_HAND;
        if (player.getOffhandItem().is(ZalvinexMod.DESIGNATOR.get())) return InteractionHand.OFF_HAND;
        return null;
    }
    /**
     * True only while the tracked hand is in use with a designator of the same reward, so swapping
     * to a different designator stops aiming.
     */
    private static boolean aiming() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.isUsingItem() && player.getUsedItemHand() == hand
                && reward(player.getUseItem()).equals(reward);
    }
    /**
     * Requires the viewmodel to be loaded with the expected source unit scale and the family's
     * clips to be present; otherwise equip and confirm leave the state untouched.
     */
    private static boolean available(String kind) {
        ImportedCastModel model = ImportedCastModel.get(kind.equals("laser")
                ? "designator_mortar_vm" : "designator_precision_vm");
        return model != null && Math.abs(model.sourceUnitScale() - 0.0254f) < 0.000001f
                && TargetingAnimationClips.available(kind);
    }
    /**
     * Starts a fresh RAISE with all timers and transitions cleared; on a null hand, a
     * non-designator or missing assets it returns early, and phase stays NONE so the next tick
     * tries again.
     */
    private static void equip(InteractionHand next) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || next == null) return;
        ItemStack stack = player.getItemInHand(next);
        String id = reward(stack);
        String kind = id.equals("mortar_strike") ? "laser" : "spotter";
        if (id.isEmpty() || !available(kind)) return;
        reward = id; family = kind; hand = next; phase = Phase.RAISE;
        aimStartZoom = aimAge = age = 0f; aim = Aim.REST; aimFrom = null; transitionFrom = null;
    }
    /**
     * Only the raise and drop gestures are sped up; every other phase samples at rate 1.
     */
    private static float gestureRate() {
        return phase == Phase.RAISE || phase == Phase.DROP
                ? family.equals("laser") ? LASER_GESTURE_RATE : SPOTTER_GESTURE_RATE : 1f;
    }
    /**
     * Phase length in game ticks; IDLE and NONE are infinite so tick() never advances them
     * automatically. For LOWER, an 8-tick down plus an 8-tick settle gives 16 / 1.6 = 10 ticks.
     */
    private static float duration() {
        float ticks = switch (phase) {
            case RAISE -> TargetingAnimationClips.ticks(family + "_raise");
            case FIRE -> TargetingAnimationClips.ticks(family + "_fire");
            case DROP -> TargetingAnimationClips.ticks(family + "_drop");
            case LOWER -> (TargetingAnimationClips.ticks("spotter_ads_down")
                    + TargetingAnimationClips.ticks("spotter_ads_settle")) / ADS_RATE;
            default -> Float.POSITIVE_INFINITY;
        };
        return ticks / gestureRate();
    }
    /**
     * Ignored when the requested state is already in effect; lowering happens only from UP. The
     * current aim pose and zoom are captured before the switch so the new transition starts from
     * the visible pose instead of jumping.
     */
    private static void changeAim(boolean up) {
        if (up && aim == Aim.UP || !up && aim != Aim.UP) return;
        TargetingAnimationClips.Transform previous = sampleAim(0f);
        float previousZoom = zoom(0f);
        aim = up ? Aim.UP : Aim.DOWN;
        aimAge = 0f;
        aimFrom = previous;
        aimStartZoom = previousZoom;
    }
    /**
     * The current frame is captured before the phase changes. A spotter still zoomed in plays
     * LOWER first, and anything else goes straight to DROP.
     */
    private static void stow() {
        transitionFrom = sample(0f);
        if (family.equals("spotter") && zoom(0f) > 0.001f) {
            changeAim(false); phase = Phase.LOWER; aimAge = 0f;
        } else {
            changeAim(false); phase = Phase.DROP; aimFrom = null;
        }
        age = 0f;
    }
    /**
     * Any blocking condition resets the whole state; a paused game returns without advancing time.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator()
                || TacticalClient.remote() || StreakPresentation.busy()
                || MgbEffects.interruptingControl()) {
            reset(); return;
        }
        if (mc.isPaused()) return;
        InteractionHand next = held();
        if (phase == Phase.NONE) { equip(next); return; }
        // True only when the same hand still holds a designator with the same reward.
        boolean same = next == hand && next != null
                && reward(mc.player.getItemInHand(next)).equals(reward);
        // Only RAISE and IDLE stow on a change; FIRE, LOWER and DROP always run to completion.
        if ((phase == Phase.IDLE || phase == Phase.RAISE) && !same) stow();
        // The laser may aim while still raising; the spotter starts aiming only in IDLE.
        if (phase == Phase.IDLE || (phase == Phase.RAISE && family.equals("laser")))
            changeAim(aiming());
        age++; aimAge++;
        if (phase == Phase.IDLE) {
            // Keeps the idle counter bounded so the float does not grow large enough to lose tick
            // precision.
            if (age > 100_000) age = 0f;
            return;
        }
        float total = duration();
        if (age < total) return;
        // Leftover time carries into the next phase, so with a total of 12.5 and an age of 13 the
        // next phase starts at 0.5.
        float carry = age - total;
        switch (phase) {
            case RAISE -> { phase = Phase.IDLE; age = carry; transitionFrom = null; changeAim(aiming()); }
            case FIRE -> { transitionFrom = sample(0f); age = carry;
                if (family.equals("spotter")) {
                    changeAim(false); phase = Phase.LOWER; aimAge = carry;
                } else {
                    changeAim(false); phase = Phase.DROP;
                } }
            case LOWER -> { phase = Phase.DROP; age = carry; aim = Aim.REST; aimFrom = null; transitionFrom = null; }
            // After the drop the state re-equips whatever is held now, so switching designators
            // raises the new one.
            case DROP -> { reset(); equip(next); }
            default -> {}
        }
    }
    public static void confirm(String id) {
        Minecraft mc = Minecraft.getInstance();
        // Only the two known strike ids animate; anything else is ignored.
        if (!id.equals("precision_airstrike") && !id.equals("mortar_strike")) return;
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || TacticalClient.remote()
                || StreakPresentation.busy() || MgbEffects.interruptingControl()) return;
        String kind = id.equals("mortar_strike") ? "laser" : "spotter";
        if (!available(kind)) return;
        // Without a running animation of this family, the code fakes a fully aimed state. Aim is
        // UP and aimAge equals the whole up duration, so zoom() reads 1 and the fire clip starts
        // from the scoped pose.
        if (!family.equals(kind) || phase == Phase.NONE) {
            reset();
            reward = id; family = kind; hand = mc.player.getUsedItemHand();
            aim = Aim.UP; aimAge = kind.equals("spotter")
                    ? TargetingAnimationClips.ticks("spotter_ads_up") / ADS_RATE : LASER_ZOOM_TICKS;
        }
        // changeAim(true) has an effect only when the current aim was REST or DOWN.
        transitionFrom = sample(0f); phase = Phase.FIRE; age = 0f; changeAim(true);
        if (id.equals("precision_airstrike")) NativePrecisionScopeHud.marked();
    }
    /**
     * Returns null for the laser or at rest. Time is in clip ticks; aiming down plays the down
     * clip and then the settle clip back to back.
     */
    private static TargetingAnimationClips.Transform sampleAim(float partial) {
        if (!family.equals("spotter") || aim == Aim.REST) return null;
        float time = (aimAge + partial) * ADS_RATE;
        float down = TargetingAnimationClips.ticks("spotter_ads_down");
        var result = aim == Aim.UP ? TargetingAnimationClips.aim("spotter_ads_up", time)
                : time < down ? TargetingAnimationClips.aim("spotter_ads_down", time)
                : TargetingAnimationClips.aim("spotter_ads_settle", time - down);
        if (result != null && aimFrom != null && time < 2f) {
            float f = Mth.clamp(time / 2f, 0f, 1f);
            result.position.set(new Vector3f(aimFrom.position).lerp(result.position, f));
            result.scale.set(new Vector3f(aimFrom.scale).lerp(result.scale, f));
            Quaternionf target = new Quaternionf(result.rotation);
            // q and -q are the same rotation, so negating the target when the dot product is
            // negative makes slerp take the shorter arc.
            if (aimFrom.rotation.dot(target) < 0f) target.mul(-1f);
            result.rotation.set(aimFrom.rotation).slerp(target, f).normalize();
        }
        return result;
    }
    /**
     * LOWER samples the idle clip with the aim-down overlay on top.
     */
    private static TargetingAnimationClips.Frame sample(float partial) {
        if (phase == Phase.NONE || family.isEmpty()) return null;
        String action = switch (phase) {
            case RAISE -> "raise";
            case FIRE -> "fire";
            case DROP -> "drop";
            default -> "idle";
        };
        float time = (age + partial) * gestureRate();
        return TargetingAnimationClips.sample(family, action, time, phase == Phase.IDLE,
                sampleAim(partial), transitionFrom, Mth.clamp(time / 2f, 0f, 1f));
    }
    /**
     * Up interpolates from aimStartZoom to 1, and down scales aimStartZoom toward 0; a spotter in
     * DROP always reads 0. For a laser with aimStartZoom 0, aimAge 2 and partial 0.5, f = 2.5 / 4
     * = 0.625. Math.max keeps a zero-length clip from dividing by zero.
     */
    public static float zoom(float partial) {
        if (phase == Phase.NONE || aim == Aim.REST
                || family.equals("spotter") && phase == Phase.DROP) return 0f;
        float duration = family.equals("laser") ? LASER_ZOOM_TICKS
                : TargetingAnimationClips.ticks(aim == Aim.UP ? "spotter_ads_up" : "spotter_ads_down") / ADS_RATE;
        float f = Mth.clamp((aimAge + partial) / Math.max(1f, duration), 0f, 1f);
        return aim == Aim.UP ? Mth.lerp(f, aimStartZoom, 1f) : aimStartZoom * (1f - f);
    }
    public static float aimedFov() { return family.equals("laser") ? 40f : 28f; }
    /**
     * Uses the same 0.85 threshold at which renderHands stops drawing the arms and viewmodel.
     */
    public static boolean opticsVisible() {
        return active() && family.equals("spotter") && zoom(partial()) > 0.85f;
    }
    public static boolean precisionFullyAimed() {
        return active() && family.equals("spotter") && phase == Phase.IDLE
                && aiming() && zoom(0f) >= 0.999f;
    }
    public static boolean precisionFiring() {
        return active() && family.equals("spotter") && phase == Phase.FIRE;
    }
    public static boolean laserMarking() {
        return active() && family.equals("laser") && (aiming() || phase == Phase.FIRE);
    }
    /**
     * Use is blocked during phases that always run to completion.
     */
    public static boolean blocksUse() {
        return active() && (phase == Phase.FIRE || phase == Phase.LOWER || phase == Phase.DROP);
    }
    /**
     * In third person the state still ticks but reports inactive, so nothing is drawn and no
     * queries report true.
     */
    public static boolean active() {
        return phase != Phase.NONE
                && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON;
    }
    private static float partial() { return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true); }
    public static void beginFrame() { rendered = false; }
    /**
     * Returns true when this class takes the hand render for the frame, even if it draws nothing
     * because a screen is open, it already drew, or the spotter is scoped. Returns false when
     * inactive or when no frame or model is available.
     */
    public static boolean renderHands(RenderHandEvent event) {
        if (!active()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || rendered) return true;
        TargetingAnimationClips.Frame frame = sample(event.getPartialTick());
        ImportedCastModel model = ImportedCastModel.get(family.equals("laser")
                ? "designator_mortar_vm" : "designator_precision_vm");
        if (frame == null || model == null) return false;
        rendered = true;
        if (family.equals("spotter") && zoom(event.getPartialTick()) > 0.85f) return true;
        if (hands == null) hands = new TabletHandModel();
        PoseStack pose = event.getPoseStack(); pose.pushPose();
        try {
            // The off hand uses the arm opposite the main arm, and a left side is mirrored with a
            // negative X scale.
            HumanoidArm side = hand == InteractionHand.MAIN_HAND
                    ? mc.player.getMainArm() : mc.player.getMainArm().getOpposite();
            if (side == HumanoidArm.LEFT) pose.scale(-1f, 1f, 1f);
            // Only the translation column is rescaled for the arm model; the viewmodel receives
            // the unmodified bone matrices.
            HashMap<String, Matrix4f> armBones = new HashMap<>();
            frame.cameraBones.forEach((name, m) -> armBones.put(name,
                    new Matrix4f(m).m30(m.m30() * 2.54f).m31(m.m31() * 2.54f).m32(m.m32() * 2.54f)));
            hands.renderTrackedHands(pose, event.getMultiBufferSource(),
                    mc.player.getSkin().texture(), event.getPackedLight(), armBones, false);
            model.renderScene(pose, event.getMultiBufferSource(), event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY, frame.cameraBones);
        } finally { pose.popPose(); }
        return true;
    }
    /**
     * Also clears the precision scope HUD so no scope state outlives the animation.
     */
    public static void reset() {
        phase = Phase.NONE; aim = Aim.REST; family = ""; reward = ""; aimStartZoom = aimAge = age = 0f;
        aimFrom = null; transitionFrom = null; rendered = false; NativePrecisionScopeHud.reset();
    }
    /**
     * Also drops the cached hand model, the arsenal view and the loaded clips, so they are rebuilt
     * on next use.
     */
    public static void reload() { reset(); hands = null; NativeArsenalView.reset(); TargetingAnimationClips.clear(); }
}
