/*
 * Runs the client-side first-person presentation of killstreak phases (call, acquire, confirmed,
 * entry, exit and crash_*) for the local player, holding all state in static fields, so only one
 * presentation exists at a time. start() records the reward, stage and a clamped tick duration and
 * picks any hand-held item. tick() advances age, swallows streak key presses, plays cues and ends
 * the presentation when age reaches duration. Each frame, beginFrame() must run before the hand
 * events so that renderHands() draws the tablet or equipment rig once, while renderGui(),
 * fovAdjustment() and cameraRoll() read the same eased progress. soundMask bits make each cue play
 * at most once per presentation, and an empty stage means idle.
 */
package net.zalvinex.render;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.DroneDeploymentSounds;
import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.SceneEntryAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.killstreaks.TacticalEquipmentItem;
import net.zalvinex.render.tablet.SceneTabletScreen;
import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.NativeCurveSet;
import net.zalvinex.universal.StreakTimings;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.neoforged.neoforge.client.event.RenderHandEvent;

public final class StreakPresentation {
    /**
     * Reward id of the running presentation, or empty when idle.
     */
    private static String reward = "";
    /**
     * Current phase. A "remote_call" request is stored as "call" with remoteTabletCall set, so
     * stage checks treat both alike.
     */
    private static String stage = "";
    /**
     * Length in ticks, clamped by start() to 2..240; the presentation is active only while age <
     * duration.
     */
    private static int duration;
    private static int age;
    /**
     * Cleared by beginFrame(); set after the first hand event of a frame so the rig is not drawn
     * again for the other hand.
     */
    private static boolean handsRendered;
    private static TabletHandModel hands;
    /**
     * Animation clock in ticks that never decreases and never passes duration, so partial-tick
     * jitter cannot run animations backwards.
     */
    private static float renderedTime;
    /**
     * Visibility and stow handed from one stage to the next of the same reward, so a new stage
     * starts where the last frame left the tablet.
     */
    private static float initialVisibility;
    private static float lastVisibility;
    private static float initialStow;
    private static float lastStow;
    /**
     * True for an exit that returns from a controlled view; the camera is forced to first person
     * and restored later.
     */
    private static boolean remoteExit;
    private static boolean remoteTabletCall;
    /**
     * Bits: 0 tablet gear, 1 tablet-on or phone UI, 2 select, 3 confirm, 4 and 5 cruise impacts, 6
     * and 7 bomb drone gears, 8 scene transition.
     */
    private static int soundMask;
    /**
     * Item drawn in the hands instead of the tablet; EMPTY means the tablet rig is used.
     */
    private static ItemStack deployment = ItemStack.EMPTY;
    /**
     * Camera mode saved before a remote exit, kept with the player and level it belongs to so it
     * is only restored into the same session.
     */
    private static CameraType exitCameraType;
    private static LocalPlayer exitPlayer;
    private static ClientLevel exitLevel;

    private StreakPresentation() {
    }

    /**
     * A phase of "reset" clears everything. Other phases can be dropped early, in which case any
     * running presentation keeps going, apart from the camera restore and crash reset done first.
     */
    public static void start(String id, String phase, int ticks) {
        if (phase.equals("reset")) {
            reset();
            return;
        }
        boolean tabletCall = phase.equals("remote_call");
        if (tabletCall) phase = "call";
        // Any non-crash phase ends a running aircraft crash scene.
        if (!phase.startsWith("crash_")) AircraftCrashClient.reset();
        restoreExitCamera();
        // A confirmed phase is only presented for the three map rewards and the two placeable
        // equipment rewards.
        if (phase.equals("confirmed") && !id.equals("sae") && !id.equals("vtol_jet")
                && !id.equals("stealth_bomber") && !id.equals("sentry_gun")
                && !id.equals("cluster_mine")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()
                || MgbEffects.interruptingControl()) return;
        if (!phase.equals("call") && !phase.equals("acquire") && !phase.equals("entry")
                && !phase.equals("confirmed") && !phase.equals("exit")
                && !phase.startsWith("crash_")) return;
        // 32 << 3 binds before &, giving 256, which is bit 8: the transition sound already played
        // at the end of this reward's remote call.
        boolean transitionSoundPlayed = active() && reward.equals(id)
                && stage.equals("call") && (soundMask & 32 << 3) != 0;
        // Visibility carries over only when the same reward is still active; otherwise the tablet
        // starts hidden.
        float previous = active() && reward.equals(id) ? lastVisibility : 0.0F;
        float previousStow = active() && reward.equals(id) ? lastStow : 0.0F;
        // Taken before stage is overwritten: true when the exit arrives during a live call, which
        // then counts as a cancel, not a return from control.
        boolean cancelCall = stage.equals("call") && active();
        // Example: an exit for "gunship" with no call running is a remote exit; the same exit
        // during its call is one only if TacticalClient.remote() is true.
        remoteExit = phase.equals("exit")
                && (TacticalClient.remote()
                        || !cancelCall && controlledReward(id));
        if (remoteExit) {
            exitCameraType = mc.options.getCameraType();
            exitPlayer = mc.player;
            exitLevel = mc.level;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // A remote exit starts with the tablet fully up, because the player comes back from the
        // controlled view holding it.
        initialVisibility = remoteExit ? 1 : previous;
        initialStow = previousStow;
        reward = id;
        stage = phase;
        remoteTabletCall = tabletCall;
        if (tabletCall) TargetingDeviceAnimations.reset();
        // Clamped so a bad tick count cannot stall or end the presentation at once: 0 becomes 2
        // and 500 becomes 240.
        duration = Mth.clamp(ticks, 2, 240);
        age = 0;
        renderedTime = 0;
        soundMask = 0;
        handsRendered = false;
        deployment = ItemStack.EMPTY;
        SceneTabletScreen.begin(id, phase);
        // Map rewards reach confirmation with the tablet already raised and not stowed.
        if (stage.equals("confirmed") && mapReward()) {
            initialVisibility = 1;
            initialStow = 0;
        }
        if (stage.equals("entry")) {
            EntryScenes.begin(mc.player.getYRot());
            // Skipped when bit 8 shows the remote call already played this transition.
            if (!transitionSoundPlayed) SceneEntryAudio.transition(id);
        }
        // Later matches overwrite earlier ones; designator and marker items only apply during a
        // call stage.
        if (equipmentAction() && reward.equals("sentry_gun"))
            deployment = new ItemStack(ZalvinexMod.SENTRY_GUN.get());
        if (equipmentAction() && reward.equals("cluster_mine"))
            deployment = new ItemStack(ZalvinexMod.CLUSTER_MINE.get());
        if (stage.equals("acquire") && reward.equals("wheelson_hs"))
            deployment = new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get());
        if (designatorAction())
            deployment = TacticalEquipmentItem.stack("designator", reward);
        if (markerAction())
            deployment = TacticalEquipmentItem.stack("drop_marker", reward);
        // Stops any use in progress and drops the vanilla held items at once rather than waiting
        // for the next tick.
        if (busy()) {
            mc.player.stopUsingItem();
            lowerNormalEquipment();
        }
        // The gear cue plays at once for tablet calls; bomb_drone plays it later from audio(), and
        // equipment calls have no tablet.
        if (stage.equals("call") && !equipmentAction() && !reward.equals("bomb_drone")) {
            play(StreakSounds.TABLET_GEAR.get(), 0.34F);
            soundMask |= 1;
            if (reward.equals("mgb")) play(StreakSounds.MGB_TABLET.get(), 0.42F);
        }
        if (equipmentAction() && stage.equals("call") && reward.equals("sentry_gun"))
            play(StreakSounds.SENTRY_PICKUP.get(), 0.4F);
    }

    /**
     * The saved mode is only applied if the same player and level objects are still current; the
     * saved state is cleared in every case.
     */
    private static void restoreExitCamera() {
        Minecraft mc = Minecraft.getInstance();
        if (exitCameraType != null && mc.player == exitPlayer && mc.level == exitLevel)
            mc.options.setCameraType(exitCameraType);
        exitCameraType = null;
        exitPlayer = null;
        exitLevel = null;
    }

    /**
     * Also stops drone sounds and entry scenes so nothing from a previous presentation keeps
     * playing.
     */
    public static void reset() {
        AircraftCrashClient.reset();
        restoreExitCamera();
        DroneDeploymentSounds.stop();
        reward = "";
        stage = "";
        soundMask = 0;
        age = duration = 0;
        lastStow = initialStow = lastVisibility = initialVisibility = renderedTime = 0;
        remoteTabletCall = remoteExit = handsRendered = false;
        deployment = ItemStack.EMPTY;
        EntryScenes.reset();
    }

    public static boolean calling() {
        return active() && (stage.equals("call") || stage.equals("acquire")
                || stage.equals("confirmed"));
    }

    public static boolean transitioning() {
        return active() && (stage.equals("entry") || stage.equals("exit")
                || stage.startsWith("crash_"));
    }

    /**
     * Hidden during a crash and through an entry until it is more than 98.5% done.
     */
    public static boolean remoteHudVisible() {
        return !AircraftCrashClient.active()
                && (!active() || !stage.equals("entry") || progress() > 0.985F);
    }

    public static String currentReward() {
        return reward;
    }

    public static String currentStage() {
        return stage;
    }

    /**
     * Returns 0 when idle; otherwise it also advances renderedTime.
     */
    public static float elapsed() {
        return active()
                ? animationTime(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(true))
                : 0;
    }

    /**
     * Only a local call uses the designator; a tablet-driven remote call of the same reward does
     * not.
     */
    private static boolean designatorAction() {
        return stage.equals("call") && !remoteTabletCall && (reward.equals("precision_airstrike")
                || reward.equals("mortar_strike"));
    }

    private static boolean markerAction() {
        return stage.equals("call") && (reward.equals("care_package")
                || reward.equals("emergency_airdrop") || reward.equals("juggernaut"));
    }

    /**
     * True whenever an item, not the tablet, is in the hands; the sentry gun and cluster mine
     * count in both call and confirmed.
     */
    private static boolean equipmentAction() {
        return stage.equals("acquire") || designatorAction() || markerAction()
                || ((stage.equals("call") || stage.equals("confirmed"))
                        && (reward.equals("sentry_gun") || reward.equals("cluster_mine")));
    }

    private static boolean remoteCall() {
        return stage.equals("call")
                && (remoteTabletCall || StreakTimings.remoteReward(reward));
    }

    private static String animationStage() {
        return stage.equals("call") && remoteTabletCall ? "remote_call" : stage;
    }

    private static boolean active() {
        return !stage.isEmpty() && age < duration;
    }

    public static boolean busy() {
        return calling() || transitioning() || TabletTargeting.active();
    }

    /**
     * With a phone-style terminal held in the left hand, the right main hand keeps drawing its
     * item, unless that item is a map.
     */
    public static boolean oneHandCall() {
        var player = Minecraft.getInstance().player;
        return calling() && compactTerminal() && player != null
                && player.getMainArm() == HumanoidArm.RIGHT
                && !(player.getMainHandItem().getItem() instanceof MapItem);
    }

    /**
     * Must run before the frame's hand events; updating the clock here keeps GUI and hands on the
     * same time.
     */
    public static void beginFrame() {
        handsRendered = false;
        if (active())
            animationTime(Minecraft.getInstance().getTimer()
                    .getGameTimeDeltaPartialTick(true));
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // A missing or dead player ends the presentation at once.
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            reset();
            return;
        }
        if (!active()) return;
        // Swallow streak key presses while a presentation is running
        for (var mapping : new KeyMapping[] {
                KillstreakKeyMappings.USE_SLOT_1, KillstreakKeyMappings.USE_SLOT_2,
                KillstreakKeyMappings.USE_SLOT_3, KillstreakKeyMappings.BONUS,
                KillstreakKeyMappings.MGB,
                KillstreakKeyMappings.OPEN_TERMINAL, KillstreakKeyMappings.BOOST
        })
            while (mapping.consumeClick()) {
            }
        // Keys are still swallowed while paused, but age and sounds freeze.
        if (mc.isPaused()) return;
        audio();
        lowerNormalEquipment();
        // A finished gunship crash chains straight into the gunship exit unless another effect has
        // taken control.
        if (++age >= duration) {
            boolean crashOutro = stage.equals("crash_gunship");
            reset();
            if (crashOutro && !MgbEffects.interruptingControl())
                start("gunship", "exit", StreakTimings.exit("gunship"));
        }
    }

    /**
     * Returns false when nothing is busy. Otherwise it returns true, except for the main hand
     * during a one-hand call, so that hand stays apart from the rig; open screens and crashes draw
     * nothing.
     */
    public static boolean renderHands(RenderHandEvent event) {
        if (!busy()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return true;
        if (AircraftCrashClient.active()) return true;
        // Second event in the same frame: nothing is drawn again; only the result is reported.
        if (handsRendered) return !oneHandCall() || event.getHand() != InteractionHand.MAIN_HAND;
        handsRendered = true;
        if (hands == null) hands = new TabletHandModel();
        // Targeting takes priority over any stage and uses its own reward and clock.
        if (TabletTargeting.active()) {
            OriginalStreakAnimations.render(TabletTargeting.reward(), "targeting",
                    TabletTargeting.elapsed(), event.getPoseStack(),
                    event.getMultiBufferSource(), event.getPackedLight(), hands,
                    mc.player.getSkin().texture());
            return true;
        }
        float time = animationTime(event.getPartialTick());
        // p is progress from 0 to 1. Example: time 30 of duration 60 gives 0.5.
        float p = Mth.clamp(time / duration, 0, 1);
        // These entries hand over to a full-screen scene; zero visibility makes the next stage
        // start hidden.
        if (stage.equals("entry") && (reward.equals("gunship")
                || reward.equals("chopper_gunner") || reward.equals("cruise_missile"))) {
            lastVisibility = 0;
            return true;
        }
        if (reward.equals("cluster_mine") && stage.equals("confirmed")
                && NativeArsenalView.clusterThrow(time, event.getPoseStack(),
                        event.getMultiBufferSource(), event.getPackedLight())) return true;
        // Local exits never use the original animations; only remote exits and other stages do.
        boolean original = (!stage.equals("exit") || remoteExit)
                && OriginalStreakAnimations.available(reward, animationStage());
        if (original && OriginalStreakAnimations.render(reward, animationStage(), time,
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                hands, mc.player.getSkin().texture())) {
            // Approximates the drawn visibility for handoff. Example: a call at p 0.1 gives
            // ease(0.37) = 0.31, and the tablet fades after 72% unless it is a map or remote call.
            lastVisibility = stage.equals("call")
                    ? ease(p / 0.27F) * (mapReward() || remoteCall() ? 1
                            : 1 - ease((p - 0.72F) / 0.28F))
                    : 0;
            return TacticalClient.remote() || !oneHandCall()
                    || event.getHand() != InteractionHand.MAIN_HAND;
        }
        // During remote control, the controlled view owns the screen, so no hands are drawn.
        if (TacticalClient.remote()) {
            lastVisibility = 0;
            return true;
        }
        // The item path picks its pose from the stage: designator pickup, call or acquire pickup,
        // cluster mine throw, or placement.
        if (!deployment.isEmpty()) {
            if (designatorAction())
                hands.renderTakeDesignator(event.getPoseStack(),
                        event.getMultiBufferSource(), mc.player.getSkin().texture(),
                        event.getPackedLight(), deployment, p, reward.equals("mortar_strike"));
            else if (stage.equals("call") || stage.equals("acquire"))
                hands.renderTakeEquipment(event.getPoseStack(), event.getMultiBufferSource(),
                        mc.player.getSkin().texture(), event.getPackedLight(), deployment, p);
            else if (reward.equals("cluster_mine"))
                hands.renderThrowEquipment(event.getPoseStack(),
                        event.getMultiBufferSource(), mc.player.getSkin().texture(),
                        event.getPackedLight(), deployment, p);
            else
                hands.renderDeployment(event.getPoseStack(), event.getMultiBufferSource(),
                        mc.player.getSkin().texture(), event.getPackedLight(), deployment, p);
            return true;
        }
        boolean confirmation = stage.equals("confirmed");
        // Example: a call at p 0.86 gives stow ease((0.86 - 0.72) / 0.28) = ease(0.5) = 0.5. An
        // exit eases from the stored stow to 1.
        float stow = stage.equals("exit") ? Mth.lerp(ease(p), initialStow, 1)
                : stage.equals("entry") ? ease(p / 0.55F)
                        : ease((p - (confirmation ? 0.7F : 0.72F)) / (confirmation ? 0.3F : 0.28F));
        // Map and remote calls keep the tablet out for the whole call.
        if (stage.equals("call") && (mapReward() || remoteCall())) stow = 0;
        // Raise eases from the inherited visibility to 1 over the first 27% (22% when confirming);
        // entry and exit keep the inherited value.
        float raise = stage.equals("exit") || stage.equals("entry") ? initialVisibility
                : Mth.lerp(ease(p / (confirmation ? 0.22F : 0.27F)), initialVisibility, 1);
        float visible = stage.equals("exit") ? initialVisibility * (1 - ease(p))
                : raise * (1 - stow);
        lastVisibility = visible;
        lastStow = stow;
        // Finger tap for a call rises over p 0.34 to 0.47 and releases over 0.53 to 0.68; the
        // confirmation window is earlier.
        float tap = confirmation ? ease((p - 0.25F) / 0.11F) * (1 - ease((p - 0.43F) / 0.17F))
                : ease((p - 0.34F) / 0.13F) * (1 - ease((p - 0.53F) / 0.15F));
        if (stage.equals("call") && mapReward()) tap = 0;
        if (stage.equals("exit") || stage.equals("entry")) tap = 0;
        float transmit = ease((p - (confirmation ? 0.43F : 0.53F)) / 0.17F);
        // Horizontal speed times 4, capped at 1. Example: 0.1 blocks per tick gives 0.4.
        float movement = (float) Math.min(1,
                mc.player.getDeltaMovement().horizontalDistance() * 4);
        // Nearly invisible frames are skipped, though the visibility and stow values above are
        // still stored.
        if (visible > 0.005F) {
            if (compactTerminal()) {
                hands.renderCompact(event.getPoseStack(), event.getMultiBufferSource(), mc.player.getSkin().texture(),
                        event.getPackedLight(), visible, tap, time,
                        stow, movement, transmit, reward);
            } else {
                hands.render(event.getPoseStack(), event.getMultiBufferSource(),
                        mc.player.getSkin().texture(), event.getPackedLight(), visible, tap, time,
                        stow, movement, transmit, false, confirmation, reward);
            }
        }
        return !oneHandCall() || event.getHand() != InteractionHand.MAIN_HAND;
    }

    /**
     * Offset that decays with eased entry progress. Example: gunship at progress 0.5 gives 18 × (1
     * - 0.5) = 9.
     */
    public static float fovAdjustment() {
        if (stage.equals("entry") && active()) {
            float remain = 1 - ease(progress());
            return switch (profile()) {
                case "gunship" -> 18 * remain;
                case "chopper" -> 12 * remain;
                case "cruise" -> 24 * remain;
                default -> 8 * remain;
            };
        }
        return 0;
    }

    public static float cameraRoll() {
        // Entry scenes drive the camera themselves, so no roll is added.
        if (EntryScenes.active()) return 0;
        if (stage.equals("entry") && (reward.equals("chopper_gunner") || reward.equals("cruise_missile")))
            return 0;
        if (stage.equals("entry") && active()) {
            // Original animations supply their own roll, scaled by the player's screen effect
            // setting like the fallback below.
            if (OriginalStreakAnimations.available(reward, stage))
                return OriginalStreakAnimations.cameraRoll(reward, stage,
                        animationTime(Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(true)))
                        * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
            float p = progress();
            float remain = 1 - ease(p);
            return switch (profile()) {
                case "gunship" -> -7 * remain;
                // The chopper sways about 1.8 degrees at the start, easing to 0.
                case "chopper" -> (float) Math.sin((age + partial()) * 0.8) * 1.8F * remain;
                case "cruise" -> 4 * remain;
                default -> 0;
            } * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        }
        return 0;
    }

    /**
     * Draws the entry overlay, the exit status, or the call label with a progress bar, in that
     * order of precedence.
     */
    public static void renderGui(GuiGraphics graphics) {
        if (!active()) return;
        if (AircraftCrashClient.active()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        float p = progress();
        if (stage.equals("entry")) {
            // Shrinks the entry overlay to fit a 260×190 layout. Example: a 200×150 GUI gives
            // min(0.769, 0.789) = 0.769, with layout done at 260×195.
            float scale = Math.min(1, Math.min(w / 260F, h / 190F));
            graphics.pose().pushPose();
            graphics.pose().scale(scale, scale, 1);
            // The pose is popped even if drawing throws, so later GUI drawing is not left scaled.
            try {
                entry(graphics, Math.round(w / scale), Math.round(h / scale), p);
            } finally {
                graphics.pose().popPose();
            }
            return;
        }
        if (stage.equals("exit")) {
            // A remote exit shows only the fading transmit label.
            if (remoteExit) {
                status(graphics, text("transmit"), w / 2, h - 28, 0xCCD6D3, 1 - p);
                return;
            }
            int alpha = (int) ((1 - ease(p)) * (remoteExit ? 205 : 65));
            // Darkens the screen, with alpha easing to zero across the exit.
            graphics.fill(0, 0, w, h, alpha << 24 | 0x05090A);
            if (remoteExit) exitSensor(graphics, w, h, p);
            status(graphics,
                    text("exit"), w / 2, h * 4 / 5, 0xCCD6D3, 1 - p);
            return;
        }
        // Labels and bar are hidden behind open screens.
        if (mc.screen != null) return;
        // Thresholds follow the hand timing: raise until 27%, tap until 53%, then transmit.
        String label = !deployment.isEmpty() ? (stage.equals("call") ? "equipment" : "deploy")
                : stage.equals("confirmed") ? "confirm" : p < 0.27F ? "raise"
                        : p < 0.53F ? "tap" : "transmit";
        // For tablet calls, the label follows the original animation's current action so text and
        // motion agree.
        if (stage.equals("call")) {
            String originalAction = OriginalStreakAnimations.actionId(reward,
                    animationStage(), animationTime(mc.getTimer()
                            .getGameTimeDeltaPartialTick(true)));
            if (!equipmentAction()) {
                if (originalAction.contains("raise")) label = "raise";
                else if (originalAction.equals("tablet_tap")
                        || originalAction.equals("scene_vm_ks_tablet_fire_tap"))
                    label = "tap";
                else if (originalAction.endsWith("drop")) label = "transmit";
            }
        }
        // Label and bar fade over the last 30% of progress.
        float opacity = 1 - ease((p - 0.7F) / 0.3F);
        int c = stage.equals("confirmed") ? 0xD4EEAE : 0xADC78A;
        status(graphics, text(label), w / 2, h - 35, c, opacity);
        // Bar is at most 156 wide and leaves 20 on each side, at least 1. Example: a GUI width of
        // 100 gives 60.
        int width = Math.max(1, Math.min(156, w - 40));
        int x = (w - width) / 2;
        graphics.fill(x, h - 22, x + width, h - 20, alpha(0x1A2921, (int) (128 * opacity)));
        graphics.fill(x, h - 22, x + (int) (width * p), h - 20, alpha(c, (int) (255 * opacity)));
        status(graphics, Component.translatable("streak.zalvinex." + reward),
                w / 2, h - 15, 0xDDE6DA, opacity);
        // Drawn last so the blackout covers the label and bar.
        renderBlackout(graphics);
    }

    /**
     * Remote calls cut to black over 6 ticks starting 28 ticks after the tablet offset; entries
     * open from black over the first 8 ticks.
     */
    public static void renderBlackout(GuiGraphics graphics) {
        if (!active()) return;
        float opacity = remoteCall()
                ? ease((elapsed() - StreakTimings.remoteTabletOffset(reward) - 28) / 6)
                : stage.equals("entry") ? 1 - ease(elapsed() / 8) : 0;
        int cut = (int) (255 * opacity);
        if (cut > 0) graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), cut << 24);
    }

    /**
     * Coordinates are in the scaled layout space set up by renderGui().
     */
    private static void entry(GuiGraphics graphics, int w, int h, float p) {
        Minecraft mc = Minecraft.getInstance();
        float time = elapsed();
        float remain = 1 - ease(p);
        // Default cover fades over the first 38% of progress; scene profiles replace it with
        // time-based cuts.
        float black = Math.max(0, 1 - p / 0.38F);
        String mode = profile();
        if (mode.equals("gunship")) {
            // Brief cut around the gunship flypast, fully black at that tick and clear 3.5 ticks
            // either side.
            float stationCut = 1 - ease(Math.abs(time - EntryScenes.GUNSHIP_FLYPAST) / 3.5F);
            float sensorEnd = EntryScenes.GUNSHIP_FLYPAST + 68;
            // Fades to black over the 4 ticks before the sensor view at flypast + 68, then clears
            // over 2 ticks.
            float sensorCut = time < sensorEnd ? ease((time - sensorEnd + 4) / 4)
                    : 1 - ease((time - sensorEnd) / 2);
            black = Math.max(1 - ease(time / 8), Math.max(stationCut, sensorCut));
        }
        if (mode.equals("chopper"))
            black = Math.max(1 - ease(time / 10), ease((time - 91) / 6));
        if (mode.equals("cruise"))
            black = Math.max(1 - ease(time / 6), ease((time - 57) / 3));
        int frameColor = 0x101719, sensorColor = 0xB8C7C2, wheelsonColor = 0x83D5D3;
        int frame = alpha(frameColor, (int) (245 * remain));
        int scan = alpha(sensorColor, (int) (220 * remain));
        int cx = w / 2, cy = h / 2;
        switch (mode) {
            case "gunship" -> {
                if (time < EntryScenes.GUNSHIP_FLYPAST + 68)
                    status(graphics, text("gunship"), cx, 16, 0xB6D3BF, remain);
                else sensorReticle(graphics, cx, cy, 24, alpha(sensorColor,
                        (int) (180 * ease((time - EntryScenes.GUNSHIP_FLYPAST - 68) / 2))));
            }
            case "chopper" -> status(graphics, text("chopper"), cx, 28, 0xB8D89B, remain);
            case "cruise" -> status(graphics, text("cruise"), cx, 20, 0xBFEAA5, remain);
            case "wheelson" -> {
                int edge = Math.max(7, w / 14);
                int c = alpha(wheelsonColor, (int) (220 * remain));
                graphics.fill(0, 0, w, 16, frame);
                graphics.fill(0, h - 34, w, h, frame);
                graphics.fill(0, 0, edge, h, frame);
                graphics.fill(w - edge, 0, w, h, frame);
                // Three gauges fill one after another, each offset by 0.3 in p × 2.
                for (int n = 0; n < 3; n++) {
                    int x = edge + 10 + n * Math.max(52, (w - edge * 2 - 30) / 3);
                    int width = Math.max(32, (w - edge * 2 - 42) / 3);
                    graphics.renderOutline(x, h - 27, width, 17, c);
                    graphics.fill(x + 3, h - 18, x + 3 + (int) ((width - 6)
                            * ease(p * 2 - n * 0.3F)), h - 15, c);
                }
                status(graphics, text("wheelson"), cx, 23, 0xA9E1DF, remain);
            }
            default -> {
                int c = alpha(0xD1DBD8, (int) (220 * remain));
                int margin = 8;
                graphics.renderOutline(margin, margin, w - margin * 2, h - margin * 2, c);
                // Sweeps the full height every 9 ticks, kept inside the frame margin.
                int scanline = Mth.clamp((int) ((age + partial()) * h / 9) % Math.max(1, h),
                        margin, h - margin - 3);
                graphics.fill(margin, scanline, w - margin, Math.min(h - margin, scanline + 3),
                        alpha(0xC0CEC9, (int) (42 * remain)));
                for (int n = 0; n < 10; n++) {
                    // Ten lines spaced 23 apart drift down 7 per tick and wrap at the bottom.
                    int y = (int) (n * 23 + (age + partial()) * 7) % Math.max(1, h);
                    graphics.hLine(margin, w - margin, y,
                            alpha(0xA5B4AF, (int) (25 * remain)));
                }
                sensorReticle(graphics, cx, cy, (int) (50 - 23 * ease(p)), c);
                status(
                        graphics, text("drone"), cx, 24, 0xE0E7E4, remain);
            }
        }
        // Cover goes over the frame but under the connect label and bar drawn next.
        if (black > 0) graphics.fill(0, 0, w, h, alpha(0x020606, (int) (black * 255)));
        float textOpacity = Math.min(1, remain * 1.7F);
        String label = p < 0.68F ? "connect" : "ready";
        // Scene profiles put the label block at the bottom edge; others centre it under the
        // reticle.
        boolean scene = mode.equals("gunship") || mode.equals("chopper") || mode.equals("cruise");
        int labelY = scene ? h - 34 : cy + 55;
        int barY = scene ? h - 22 : cy + 69;
        int channelY = scene ? h - 13 : cy + 82;
        status(graphics, text(label), cx, labelY, 0xD3E1D8, textOpacity);
        int width = Math.min(140, w - 30);
        int x = cx - width / 2;
        graphics.fill(x, barY, x + width, barY + 3, alpha(0x31473A, (int) (140 * textOpacity)));
        graphics.fill(x, barY, x + (int) (width * ease(p)), barY + 3,
                alpha(0xB3D59B, (int) (230 * textOpacity)));
        status(graphics, text("channel"), cx, channelY, 0xA3BBA9, textOpacity);
    }

    /**
     * Draws four corner brackets with arms a quarter of r (at least 4), plus a 7-pixel cross at
     * the centre.
     */
    private static void sensorReticle(GuiGraphics graphics, int x, int y, int r, int color) {
        int arm = Math.max(4, r / 4);
        graphics.hLine(x - r, x - r + arm, y - r, color);
        graphics.vLine(x - r, y - r, y - r + arm, color);
        graphics.hLine(x + r - arm, x + r, y - r, color);
        graphics.vLine(x + r, y - r, y - r + arm, color);
        graphics.hLine(x - r, x - r + arm, y + r, color);
        graphics.vLine(x - r, y + r - arm, y + r, color);
        graphics.hLine(x + r - arm, x + r, y + r, color);
        graphics.vLine(x + r, y + r - arm, y + r, color);
        graphics.hLine(x - 3, x + 3, y, color);
        graphics.vLine(x, y - 3, y + 3, color);
    }

    private static void status(GuiGraphics graphics, Component text, int x, int y,
            int color, float opacity) {
        // Below 0.025, alpha would be under 7 of 255, so drawing is skipped.
        if (opacity < 0.025F) return;
        graphics.drawCenteredString(Minecraft.getInstance().font, text, x, y,
                alpha(color & 0xFFFFFF, (int) (255 * Mth.clamp(opacity, 0, 1))));
    }

    private static Component text(String key) {
        return Component.translatable("hud.zalvinex.presentation." + key);
    }

    /**
     * UI sounds play without a position; pitch is 1.
     */
    private static void play(SoundEvent sound, float volume) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, 1, volume));
    }

    /**
     * Called once per unpaused tick; each cue is guarded by its soundMask bit so it plays only
     * once.
     */
    private static void audio() {
        if (stage.equals("call") && reward.equals("bomb_drone")) {
            if ((soundMask & 1 << 6) == 0) {
                play(StreakSounds.BOMB_DRONE_ACTIVATE.get(), 0.7F);
                soundMask |= 1 << 6;
            }
            if ((soundMask & 1 << 7) == 0
                    && age >= NativeCurveSet.get("bomb_raise")
                            .notifyTick("ps_assault_drone_activate_gear_02", 7)) {
                play(NativeAudio.sfx("bomb_drone_gear2",
                        StreakSounds.BOMB_DRONE_ACTIVATE.get()), 0.65F);
                soundMask |= 1 << 7;
            }
            // Deployment loop starts at tick 28 and is stopped on any tick outside a bomb drone
            // call.
            if (age >= 28) DroneDeploymentSounds.start();
        } else DroneDeploymentSounds.stop();
        if (stage.equals("entry") && reward.equals("cruise_missile")) {
            // 140 / 6 is about 23.3, so the first impact fires at tick 24 and the second (196 / 6,
            // about 32.7) at tick 33.
            if ((soundMask & 1 << 4) == 0 && age >= 140F / 6F) {
                TacticalClient.impact(1.1F);
                soundMask |= 1 << 4;
            }
            if ((soundMask & 1 << 5) == 0 && age >= 196F / 6F) {
                TacticalClient.impact(1.4F);
                soundMask |= 1 << 5;
            }
            return;
        }
        // Equipment actions have no tablet cues, and bomb drone tablet cues wait until tick 40.
        if (!calling() || equipmentAction() || reward.equals("bomb_drone") && age < 40)
            return;
        // Phone-style rewards only get the UI blip at tick 8 (44 / 6, about 7.3).
        if (stage.equals("call") && StreakTimings.phoneReward(reward)) {
            if ((soundMask & 1 << 1) == 0 && age >= 44F / 6F) {
                play(StreakSounds.PHONE_UI.get(), 0.42F);
                soundMask |= 1 << 1;
            }
            return;
        }
        if (reward.equals("bomb_drone") && (soundMask & 1) == 0) {
            play(StreakSounds.TABLET_GEAR.get(), 0.34F);
            soundMask |= 1;
        }
        // Uses the integer age, so cues line up with ticks and not frames.
        String action = OriginalStreakAnimations.actionId(reward, animationStage(), age);
        if (stage.equals("call") && (soundMask & 1 << 1) == 0
                && age >= StreakTimings.remoteTabletOffset(reward) + 3) {
            play(compactTerminal() ? StreakSounds.PHONE_UI.get() : StreakSounds.TABLET_ON.get(), 0.42F);
            soundMask |= 1 << 1;
        }
        // With no named action, select fires at 42% of duration. Example: duration 60 fires at
        // tick 26.
        boolean selected = action.equals("tablet_tap")
                || action.equals("scene_vm_ks_tablet_fire_tap")
                || (action.equals("smartphone") && age >= duration * 0.38F)
                || (action.isEmpty() && age >= duration * 0.42F);
        if ((soundMask & 1 << 2) == 0 && selected) {
            play(StreakSounds.TABLET_SELECT.get(), 0.4F);
            soundMask |= 1 << 2;
        }
        // && binds before ||, so the remote-call timing test is one alternative on its own.
        boolean confirmed = remoteCall()
                && age - StreakTimings.remoteTabletOffset(reward) >= 28
                || action.endsWith("drop")
                || (action.equals("smartphone") && age >= duration * 0.62F)
                || (action.isEmpty() && age >= duration * 0.62F);
        if ((soundMask & 1 << 3) == 0 && confirmed) {
            play(StreakSounds.TABLET_CONFIRM.get(), 0.42F);
            soundMask |= 1 << 3;
        }
        // Sets bit 8, which start() reads to skip playing the transition again on entry.
        if (remoteCall() && (soundMask & 1 << 8) == 0
                && age - StreakTimings.remoteTabletOffset(reward) >= 28) {
            SceneEntryAudio.transition(reward);
            soundMask |= 1 << 8;
        }
    }

    /**
     * itemUsed each tick keeps the vanilla items lowered; the main hand is skipped in a one-hand
     * call, and phone terminals leave both.
     */
    private static void lowerNormalEquipment() {
        if (compactTerminal()) return;
        ItemInHandRenderer renderer = Minecraft.getInstance().gameRenderer.itemInHandRenderer;
        if (!oneHandCall()) renderer.itemUsed(InteractionHand.MAIN_HAND);
        renderer.itemUsed(InteractionHand.OFF_HAND);
    }

    /**
     * Bracket box whose height collapses over the first 52% of p and fades out over 58%.
     */
    private static void exitSensor(GuiGraphics graphics, int w, int h, float p) {
        float visible = 1 - ease(p / 0.58F);
        if (visible <= 0) return;
        int line = alpha(profile().equals("wheelson") ? 0x83D5D3 : 0xB8D39D,
                (int) (visible * 160));
        int halfWidth = Math.max(18, (int) (w * 0.31F));
        int halfHeight = Math.max(1, (int) (h * 0.21F * (1 - ease(p / 0.52F))));
        int x = w / 2, y = h / 2;
        graphics.renderOutline(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2, line);
        graphics.hLine(x - halfWidth, x + halfWidth, y, line);
    }

    /**
     * Alpha is clamped. Example: 300 becomes 255 and -5 becomes 0.
     */
    private static int alpha(int color, int alpha) {
        return Mth.clamp(alpha, 0, 255) << 24 | (color & 0xFFFFFF);
    }

    /**
     * Uses renderedTime, so GUI progress never runs backwards between frames.
     */
    private static float progress() {
        return Mth.clamp((age + partial()) / duration, 0, 1);
    }

    private static float partial() {
        return animationTime(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(true)) - age;
    }

    /**
     * While paused, the stored time is returned unchanged.
     */
    private static float animationTime(float partial) {
        if (!Minecraft.getInstance().isPaused())
            renderedTime = Math.max(renderedTime, Math.min(duration, age + partial));
        return renderedTime;
    }

    /**
     * Smoothstep on input clamped to 0..1. Example: 0.25 gives 0.0625 × 2.5 = 0.15625.
     */
    private static float ease(float value) {
        value = Mth.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    private static boolean compactTerminal() {
        return StreakTimings.phoneReward(reward);
    }

    private static boolean mapReward() {
        return reward.equals("sae") || reward.equals("vtol_jet") || reward.equals("stealth_bomber");
    }

    /**
     * Rewards whose exit returns from a controlled view when no call is being cancelled.
     */
    private static boolean controlledReward(String id) {
        return switch (id) {
            case "gunship", "chopper_gunner", "cruise_missile", "bomb_drone"
                    , "wheelson_hs", "precision_airstrike" -> true;
            default -> false;
        };
    }

    /**
     * Both long reward ids and short aliases map to a visual profile; anything else uses the drone
     * look.
     */
    private static String profile() {
        return switch (reward) {
            case "gunship" -> "gunship";
            case "chopper_gunner", "chopper" -> "chopper";
            case "cruise_missile", "cruise" -> "cruise";
            case "wheelson_hs", "wheelson" -> "wheelson";
            default -> "drone";
        };
    }
}
