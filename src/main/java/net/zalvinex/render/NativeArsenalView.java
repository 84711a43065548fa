/*
 * Plays first-person view-model animations for two item types, the minigun family "m13421" and the
 * cluster family "cluster21". tick() runs a phase machine: raise, idle, charge, fire, settle, and
 * drop when the held item changes. Each phase change snapshots the current pose so the next clip
 * blends in from it. Hand rendering samples the current phase at the partial tick and draws the
 * tracked hands plus the item's model. clusterThrow() and gunPose() build poses directly for
 * callers without using this state.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.NativeCurveSet;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

public final class NativeArsenalView {
    private enum Phase {NONE, RAISE, IDLE, CHARGE, FIRE, SETTLE, DROP}
    /**
     * family is the clip-name prefix, and age counts ticks in the current phase.
     */
    private static Phase phase = Phase.NONE; private static String family = ""; private static float age; private static InteractionHand hand;
    /**
     * owner and world are captured at equip so a player or level change can be detected; drawn
     * limits hand drawing to once per frame.
     */
    private static boolean drawn; private static LocalPlayer owner; private static ClientLevel world; private static TabletHandModel hands;
    /**
     * Pose at the last phase change, used as the blend source; null means no blend.
     */
    private static TargetingAnimationClips.Frame from;
    private NativeArsenalView() {}
    private static String family(ItemStack stack) { return stack.is(ZalvinexMod.M134_MINIGUN.get()) ? "m13421" : stack.is(ZalvinexMod.CLUSTER_MINE.get()) ? "cluster21" : ""; }
    /**
     * Picks the first hand, main hand before off hand, whose item maps to a family; null if
     * neither does.
     */
    private static InteractionHand held() { LocalPlayer player = Minecraft.getInstance().player; if (player == null) return null; for (InteractionHand h : InteractionHand.values()) if (!family(player.getItemInHand(h)).isEmpty()) return h; return null; }
    /**
     * Leaves the state at NONE through reset() when the family has no rig or no raise clip with
     * positive length, so an unsupported item never starts animating.
     */
    private static void equip(InteractionHand next) { Minecraft mc = Minecraft.getInstance(); if (next == null) return; family = family(mc.player.getItemInHand(next)); if (TargetingAnimationClips.rig(family) == null || TargetingAnimationClips.ticks(family + "_raise") <= 0f) { reset(); return; } hand = next; owner = mc.player; world = mc.level; phase = Phase.RAISE; age = 0; from = null; }
    /**
     * Snapshots the pose before switching; sample() blends from it over the next two ticks,
     * reaching weight (0 + 0.5) / 2 = 0.25 at age 0 with partial 0.5.
     */
    private static void change(Phase next) { from = sample(0); phase = next; age = 0; }
    /**
     * Any disqualifying condition drops straight to NONE with no drop animation. While the game is
     * paused, the state freezes.
     */
    public static void tick() { Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator() || TacticalClient.remote() || StreakPresentation.busy() || MgbEffects.interruptingControl()) { reset(); return; } if ((owner != null && (owner != mc.player || world != mc.level))) reset(); if (mc.isPaused()) return;
        // In NONE the only step is trying to equip. A different hand or item family starts DROP,
        // and DROP is never restarted while it is already playing.
        InteractionHand next = held(); if (phase == Phase.NONE) { equip(next); return; } boolean same = next == hand && next != null && family(mc.player.getItemInHand(next)).equals(family); if (!same && phase != Phase.DROP) change(Phase.DROP);
        // The minigun shows CHARGE until the use time reaches CHARGE_TICKS, then FIRE, and SETTLE
        // on release. RAISE and SETTLE end in IDLE without a blend. When DROP ends, the machine
        // resets and equips whatever is now held, or stays at NONE.
        if (same && family.equals("m13421")) { boolean firing = mc.player.isUsingItem() && mc.player.getUsedItemHand() == hand; if (firing) { Phase wanted = mc.player.getTicksUsingItem() < NativeArsenalLibrary.CHARGE_TICKS ? Phase.CHARGE : Phase.FIRE; if (phase != wanted) change(wanted); } else if (phase == Phase.CHARGE || phase == Phase.FIRE) change(Phase.SETTLE); } age++; if ((phase == Phase.RAISE && age >= duration("raise")) || (phase == Phase.SETTLE && age >= duration("fire_settle"))) { phase = Phase.IDLE; age = 0; from = null; } if (phase == Phase.DROP && age >= duration("drop")) { reset(); equip(next); } }
    /**
     * At least one tick, so a missing or zero-length clip still ends.
     */
    private static float duration(String action) { return Math.max(1, TargetingAnimationClips.ticks(family + "_" + action)); }
    private static TargetingAnimationClips.Frame sample(float partial) {
        if (phase == Phase.NONE) return null;
        String action = switch (phase) { case RAISE -> "raise"; case CHARGE -> "charge"; case FIRE -> "fire"; case SETTLE -> "fire_settle"; case DROP -> "drop"; default -> "idle"; };
        // CHARGE follows the item's use time rather than age. FIRE loops over the fire clip: with
        // a fire duration of 10 and use time CHARGE_TICKS + 25, the time is 5 plus the partial
        // tick.
        float time = age + partial; if (phase == Phase.CHARGE && owner != null) time = owner.getTicksUsingItem() + partial; if (phase == Phase.FIRE && owner != null) time = (owner.getTicksUsingItem() - NativeArsenalLibrary.CHARGE_TICKS + partial) % duration("fire"); return TargetingAnimationClips.sample(family, action, time, phase == Phase.IDLE && family.equals("cluster21"), null, from, Math.min(1, (age + partial) / 2f));
    }
    public static boolean active() { return phase != Phase.NONE && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON; }
    public static void beginFrame() { drawn = false; }
    /**
     * Returns true whenever active, but draws at most once between beginFrame() calls and never
     * while a screen is open.
     */
    public static boolean renderHands(RenderHandEvent event) { if (!active()) return false; Minecraft mc = Minecraft.getInstance(); if (drawn || mc.screen != null) return true; var frame = sample(event.getPartialTick()); if (frame == null) return false; drawn = true; draw(frame, family.equals("m13421") ? "m13421_vm" : "cluster21_vm", hand, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight()); return true; }
    /**
     * Splits throw time into three clips: before 8 hold_fire, before 20 fire, then drop, each with
     * its own local time. For example, 12 gives fire at 4. The item model is drawn only before
     * THROW_RELEASE; after that, only the hands are drawn.
     */
    public static boolean clusterThrow(float ticks, PoseStack pose, MultiBufferSource buffers, int light) { String action = ticks < 8 ? "hold_fire" : ticks < 20 ? "fire" : "drop"; float time = ticks - (ticks < 8 ? 0 : ticks < 20 ? 8 : 20); var frame = TargetingAnimationClips.sample("cluster21", action, time, false, null, null, 1f); if (frame == null) return false; draw(frame, ticks < NativeArsenalLibrary.THROW_RELEASE ? "cluster21_vm" : "", InteractionHand.MAIN_HAND, pose, buffers, light); return true; }
    /**
     * Camera bones are copied, so the frame is not changed, and their translations are scaled by
     * 2.54. A left arm mirrors the x axis. The finally block pops the pose even if a render
     * throws.
     */
    private static void draw(TargetingAnimationClips.Frame frame, String id, InteractionHand h, PoseStack pose, MultiBufferSource buffers, int light) { Minecraft mc = Minecraft.getInstance(); if (mc.player == null) return; if (hands == null) hands = new TabletHandModel(); Map<String, Matrix4f> cm = new HashMap<>(); frame.cameraBones.forEach((n, m) -> cm.put(n, new Matrix4f(m).m30(m.m30() * 2.54f).m31(m.m31() * 2.54f).m32(m.m32() * 2.54f))); pose.pushPose(); try { HumanoidArm arm = h == InteractionHand.MAIN_HAND ? mc.player.getMainArm() : mc.player.getMainArm().getOpposite(); if (arm == HumanoidArm.LEFT) pose.scale(-1, 1, 1); hands.renderTrackedHands(pose, buffers, mc.player.getSkin().texture(), light, cm, false); if (!id.isEmpty()) { ImportedCastModel model = ImportedCastModel.get(id); if (model != null) model.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, cm); } } finally { pose.popPose(); } }
    /**
     * Only j_rotating_barrels is animated: its bind matrix is multiplied by the inverse of the
     * clip at frame 0 times the clip at the current frame, which adds only the change since frame
     * 0. Ticks become frames through fps / 20, and firing loops modulo clip.last, at least 1.
     * Parent bones must appear before their children in bindBones(), because each child reads its
     * parent's finished matrix from result.
     */
    public static Map<String, Matrix4f> gunPose(ImportedCastModel model, boolean firing, int using, float partial) { NativeCurveSet clip = NativeCurveSet.get(firing ? (using < NativeArsenalLibrary.CHARGE_TICKS ? "m13421_charge" : "m13421_fire") : "m13421_idle"); float frame = firing ? ((using < NativeArsenalLibrary.CHARGE_TICKS ? (using + partial) * clip.fps/20f : ((using - NativeArsenalLibrary.CHARGE_TICKS + partial) * clip.fps/20f) % Math.max(1f, clip.last))) : 0f; Map<String, Matrix4f> result = new HashMap<>(); var bones = model.bindBones(); for (var b : bones) { Matrix4f local = new Matrix4f(b.localMatrix()); if (b.name().equals("j_rotating_barrels")) local.mul(clip.local(b.name(), 0, b.localPosition(), b.localRotation(), b.scale()).invert().mul(clip.local(b.name(), frame, b.localPosition(), b.localRotation(), b.scale()))); if (b.parent() >= 0) local = new Matrix4f(result.get(bones.get(b.parent()).name())).mul(local); result.put(b.name(), local); } return result; }
    public static void reset() { phase = Phase.NONE; family = ""; age = 0; hand = null; owner = null; world = null; from = null; drawn = false; }
}
