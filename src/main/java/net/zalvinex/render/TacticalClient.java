/*
 * Runs the client side of remote unit control. It keeps the latest state payloads from the server
 * and, when a view payload names an entity, moves the camera onto that entity while holding the
 * player's body in place. Each client tick it turns key and mouse input into a
 * TacticalControlPayload with a rising sequence number. When control ends it restores the player's
 * camera and body. Static fields hold the shared state, and acceptWorld() clears all of it
 * whenever the level or player instance changes. Event handlers block vanilla hands, movement,
 * scrolling and interaction during control, and apply the yaw, pitch, FOV and impact shake.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.NativeRadioSubtitles;
import net.zalvinex.audio.SceneEntryAudio;
import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.BonusStatePayload;
import net.zalvinex.universal.RadarPayload;
import net.zalvinex.universal.ResearchStatePayload;
import net.zalvinex.universal.TacticalControlPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.TerminalStatePayload;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Handlers are registered for the client distribution only, so nothing here runs on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class TacticalClient {
    /**
     * Null until the server sends one; acceptWorld() sets it back to null on a world or player
     * change.
     */
    public static TerminalStatePayload terminal;
    public static ResearchStatePayload research;
    public static BonusStatePayload bonus = new BonusStatePayload("", false);
    public static RadarPayload radar = new RadarPayload(false, false, false, new int[0]);
    /**
     * An entity id of -1 is the "not controlling" sentinel: remote() is true only for ids of zero
     * or more, and restore() puts this exact value back.
     */
    public static TacticalViewPayload state = new TacticalViewPayload(-1, "", 0, 0, 0, false);
    public static int[] mapContacts = new int[0];
    public static String mapReward = "";
    /**
     * previousType is the camera type saved on first entry and put back by restore().
     * previousLevel and previousPlayer are compared by identity in acceptWorld() to detect a new
     * world or a new player object.
     */
    private static CameraType previousType; private static ClientLevel previousLevel; private static LocalPlayer previousPlayer;
    /**
     * bodyAnchor is the body position captured on entry. freezeBody() and restore() act only while
     * the current player is the same instance as anchorPlayer, so a respawned player object is
     * never moved to the old pose.
     */
    private static LocalPlayer anchorPlayer; private static Vec3 bodyAnchor;
    /**
     * yaw and pitch are the remote camera angles sent to the server. mouseCaptured records whether
     * the last frame had a grabbed cursor, so the first captured frame yields no delta.
     * secondaryHeld lets tick() detect the moment the use key goes down.
     */
    private static float yaw, pitch, bodyYaw, bodyPitch, bodyHeadYaw, bodyTorsoYaw, impactStrength; private static double mouseX, mouseY; private static boolean mouseCaptured, zoom, secondaryHeld;
    /**
     * heartbeat counts ticks since the last view payload and missingTicks counts ticks the unit
     * entity was absent. pendingActions collects action bits from input events between ticks.
     * viewAge counts ticks since the last snapshot and drives the local countdowns.
     */
    private static int missingTicks, heartbeat, sequence, pendingActions, viewAge;
    private TacticalClient() {}
    public static boolean remote() { return state.entityId() >= 0; }
    public static float yaw() { return yaw; } public static float pitch() { return pitch; }
    /**
     * Counts down locally between snapshots: a remaining value of 200 received 30 ticks ago reads
     * 170, and the result never goes below 0.
     */
    public static int fuel() { return Math.max(0, state.remaining() - viewAge); }
    public static int cooldown() { return Math.max(0, state.cooldown() - viewAge); }
    public static int rocketCooldown() { return Math.max(0, state.rocketCooldown() - viewAge); }
    /**
     * A slot outside the reloads array reads as 0 instead of throwing.
     */
    public static int reload(int slot) { return slot < 0 || slot >= state.reloads().length ? 0 : Math.max(0, state.reloads()[slot] - viewAge); }
    /**
     * Gets the base FOV from the mode string, and zoom scales it by 0.55; for example gunship 50
     * becomes 27.5.
     */
    public static float fov() { float base = switch (state.mode()) { case "gunship" -> 50f; case "chopper" -> 65f; case "wheelson", "precision" -> 75f; case "cruise" -> 70f; default -> 80f; }; return zoom ? base * .55f : base; }
    /**
     * Keeps the strongest recent impact clamped to 0..3 and ignores NaN or infinite strengths;
     * tick() makes it decay.
     */
    public static void impact(float strength) { if (Float.isFinite(strength)) impactStrength = Math.max(impactStrength, Mth.clamp(strength, 0, 3)); }

    /**
     * Does nothing while the level and player are the same objects as last time. Otherwise it
     * tears down control and clears every cached payload, so no data carries over into another
     * world or player.
     */
    public static void acceptWorld() { Minecraft minecraft = Minecraft.getInstance(); if (minecraft.level == previousLevel && minecraft.player == previousPlayer) return; resetControl(); terminal = null; research = null;
        radar = new RadarPayload(false, false, false, new int[0]); bonus = new BonusStatePayload("", false); mapContacts = new int[0]; mapReward = ""; TacticalHud.reset(); previousLevel = minecraft.level; previousPlayer = minecraft.player; }
    /**
     * entered is true when control starts or when the payload switches to a different entity, and
     * false for an update about the same unit.
     */
    public static void view(TacticalViewPayload incoming) { acceptWorld(); Minecraft minecraft = Minecraft.getInstance(); boolean wasRemote = remote(), entered = !wasRemote || incoming.entityId() != state.entityId();
        // A negative id ends control. A missing or dead player, or an interrupting MGB effect,
        // drops control without adopting the payload.
        if (incoming.entityId() < 0) { restore(); return; } if (minecraft.player == null || !minecraft.player.isAlive() || MgbEffects.interruptingControl()) { resetControl(); return; }
        // Clearing heartbeat and viewAge marks the snapshot as fresh, so the timeout and the local
        // countdowns restart from the new values.
        state = incoming; AircraftHudRenderer.accept(incoming); heartbeat = 0; viewAge = 0; previousLevel = minecraft.level;
        if (entered) {
            // Recording whether use is already held stops a press made before entry from counting
            // as a new SECONDARY. The camera type and body pose are saved only on the first entry,
            // so switching units keeps the original anchor.
            secondaryHeld = held(minecraft.options.keyUse); if (!wasRemote) { previousType = minecraft.options.getCameraType(); if (minecraft.player != null) { anchorPlayer = minecraft.player; bodyAnchor = minecraft.player.position(); bodyYaw = minecraft.player.getYRot(); bodyPitch = minecraft.player.getXRot(); bodyHeadYaw = minecraft.player.yHeadRot; bodyTorsoYaw = minecraft.player.yBodyRot; } } yaw = incoming.yaw(); pitch = incoming.pitch(); sequence = 0; pendingActions = 0; missingTicks = 0; zoom = false; mouseCaptured = false;
            // Drains clicks queued before entry so they do not fire an action in the first control
            // tick.
            for (KeyMapping mapping : new KeyMapping[] { KillstreakKeyMappings.THERMAL, KillstreakKeyMappings.CYCLE, KillstreakKeyMappings.EXIT, KillstreakKeyMappings.AUTO, KillstreakKeyMappings.FLARES, KillstreakKeyMappings.WEAPON_1, KillstreakKeyMappings.WEAPON_2, KillstreakKeyMappings.WEAPON_3, KillstreakKeyMappings.WEAPON_4, KillstreakKeyMappings.WEAPON_5, KillstreakKeyMappings.ZOOM, KillstreakKeyMappings.BOOST }) while (mapping.consumeClick()) {}
            // Entry closes any screen, picks third person for wheelson and first person otherwise,
            // and grabs the mouse. For an existing gunship session during the "entry" stage of the
            // presentation, the server's angles keep overwriting the local ones.
            minecraft.setScreen(null); minecraft.options.setCameraType(incoming.mode().equals("wheelson") ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON); minecraft.mouseHandler.grabMouse(); } else if (incoming.mode().equals("gunship") && StreakPresentation.transitioning() && StreakPresentation.currentStage().equals("entry")) { yaw = incoming.yaw(); pitch = incoming.pitch(); } attach(); }
    /**
     * Puts the camera back on the player and, only for the anchored player instance, restores the
     * saved rotation and stops any motion.
     */
    public static void restore() { Minecraft minecraft = Minecraft.getInstance(); if (minecraft.player != null) { if (minecraft.getCameraEntity() != minecraft.player) minecraft.setCameraEntity(minecraft.player); if (bodyAnchor != null && minecraft.player == anchorPlayer) { minecraft.player.setYRot(bodyYaw); minecraft.player.setXRot(bodyPitch); minecraft.player.setDeltaMovement(Vec3.ZERO); } }
        // The camera type is restored only if one was saved, then every control field goes back to
        // its idle value. ThermalVision.update() runs after state has been cleared.
        if (previousType != null) minecraft.options.setCameraType(previousType); previousType = null; bodyAnchor = null; anchorPlayer = null; zoom = false; secondaryHeld = false; mouseCaptured = false; viewAge = 0; sequence = 0; heartbeat = 0; missingTicks = 0; pendingActions = 0; state = new TacticalViewPayload(-1, "", 0, 0, 0, false); RemoteTerrainRange.reset(); ThermalVision.update(); }
    /**
     * The full teardown: on top of restore() it resets the tablet, the entry audio, the
     * presentation, device animations, the arsenal view and the map data.
     */
    public static void resetControl() { TabletTargeting.reset(false); restore(); SceneEntryAudio.reset(); StreakPresentation.reset(); TargetingDeviceAnimations.reset(); NativeArsenalView.reset(); mapContacts = new int[0]; mapReward = ""; }

    @SubscribeEvent public static void respawn(ClientPlayerNetworkEvent.Clone event) { resetControl(); }
    /**
     * Clearing the saved level and player makes acceptWorld() treat the next world as new, even if
     * an object happened to compare equal.
     */
    @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { resetControl(); previousLevel = null; previousPlayer = null; }
    /**
     * Does nothing while the unit entity is not loaded yet; tick() and frame() call it again. It
     * reapplies the camera entity and camera type on every call, so a perspective change by the
     * player does not last.
     */
    private static void attach() { Minecraft minecraft = Minecraft.getInstance(); if (!remote() || minecraft.level == null) return; Entity drone = minecraft.level.getEntity(state.entityId()); if (drone == null) return; if (minecraft.getCameraEntity() != drone) minecraft.setCameraEntity(drone); freezeBody(); minecraft.options.setCameraType(state.mode().equals("wheelson") ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON); ThermalVision.update(); }
    /**
     * Sets both the current and previous-tick rotations to the saved pose so interpolation cannot
     * swing the body between ticks.
     */
    private static void freezeBody() { LocalPlayer player = Minecraft.getInstance().player; if (player == null || player != anchorPlayer || !player.isAlive()) return; player.setYRot(bodyYaw); player.setXRot(bodyPitch); player.yRotO = bodyYaw; player.xRotO = bodyPitch; player.yHeadRot = player.yHeadRotO = bodyHeadYaw; player.yBodyRot = player.yBodyRotO = bodyTorsoYaw; }
    /**
     * Reads the physical key state through GLFW instead of the mapping's own down flag. It returns
     * false while a screen is open, the window is unfocused or the mapping's context or modifier
     * is inactive.
     */
    public static boolean held(KeyMapping mapping) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft.screen != null || !minecraft.isWindowActive() || !mapping.isConflictContextAndModifierActive()) return false; InputConstants.Key key = mapping.getKey(); long window = minecraft.getWindow().getWindow();
        // A key code below zero is treated as not held; key types other than mouse and keysym fall
        // back to isDown().
        return switch (key.getType()) { case MOUSE -> GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS; case KEYSYM -> key.getValue() >= 0 && InputConstants.isKeyDown(window, key.getValue()); default -> mapping.isDown(); }; }
    /**
     * Drains every queued click, so several presses within one tick count as a single action.
     */
    private static boolean clicked(KeyMapping mapping) { boolean result = false; while (mapping.consumeClick()) result = true; return result; }

    /**
     * Returns quietly when neither control nor a presentation is active. If one of them is active
     * but the player is missing or dead, everything is torn down.
     */
    @SubscribeEvent public static void beforeTick(ClientTickEvent.Pre event) { acceptWorld(); Minecraft minecraft = Minecraft.getInstance(); if ((!remote() && !StreakPresentation.busy()) || minecraft.player == null || !minecraft.player.isAlive()) { if (!remote() && !StreakPresentation.busy()) return; resetControl(); return; }
        // Pins the anchored body to its saved position each tick so it cannot drift while the
        // camera is away.
        if (remote() && minecraft.player == anchorPlayer && minecraft.player != null && bodyAnchor != null) { minecraft.player.setPos(bodyAnchor); minecraft.player.setDeltaMovement(Vec3.ZERO); }
        // With no screen open, hotbar, inventory, drop, offhand-swap and perspective presses are
        // swallowed before vanilla handles them.
        if (minecraft.screen == null) { for (KeyMapping mapping : minecraft.options.keyHotbarSlots) while (mapping.consumeClick()) {} for (KeyMapping mapping : new KeyMapping[] { minecraft.options.keyInventory, minecraft.options.keyDrop, minecraft.options.keySwapOffhand, minecraft.options.keyTogglePerspective }) while (mapping.consumeClick()) {} } }
    /**
     * The presentation and animation ticks run even while paused; everything after the pause check
     * does not. Impact decays as s*0.82-0.01 and is floored at 0, so 1.0 becomes 0.81 and then
     * about 0.654, and the -0.01 makes it reach zero.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { Minecraft minecraft = Minecraft.getInstance(); acceptWorld(); StreakPresentation.tick(); TabletTargeting.tick(); TargetingDeviceAnimations.tick(); NativeArsenalView.tick(); if (minecraft.isPaused()) return; impactStrength = Math.max(0, impactStrength * .82f - .01f); TacticalHud.tick(); if (minecraft.player == null || minecraft.level == null) { resetControl(); return; } if (!remote()) return; if (!minecraft.player.isAlive()) { resetControl(); return; }
        // More than 100 ticks without a view payload, or more than 80 ticks without the unit
        // entity, sends an exit packet and then tears down locally. Any tick in which the entity
        // is found resets the missing counter.
        viewAge++; if (++heartbeat > 100) { sendExit(); resetControl(); return; } Entity drone = minecraft.level.getEntity(state.entityId()); if (drone == null) { if (++missingTicks > 80) { sendExit(); resetControl(); } return; } missingTicks = 0; attach();
        // Drains keys that have no meaning while piloting so their clicks do not pile up and fire
        // after control ends.
        for (KeyMapping mapping : new KeyMapping[] { KillstreakKeyMappings.USE_SLOT_1, KillstreakKeyMappings.USE_SLOT_2, KillstreakKeyMappings.USE_SLOT_3, KillstreakKeyMappings.BONUS, KillstreakKeyMappings.MGB, KillstreakKeyMappings.OPEN_TERMINAL, KillstreakKeyMappings.BOOST }) while (mapping.consumeClick()) {}
        // Control bit flags sent to the server with each tick
        int actions = pendingActions; pendingActions = 0; if (clicked(KillstreakKeyMappings.THERMAL)) actions |= TacticalControlPayload.THERMAL; if (clicked(KillstreakKeyMappings.CYCLE)) actions |= TacticalControlPayload.CYCLE; if (clicked(KillstreakKeyMappings.EXIT)) actions |= TacticalControlPayload.EXIT;
        if (clicked(KillstreakKeyMappings.AUTO)) actions |= TacticalControlPayload.AUTO; if (clicked(KillstreakKeyMappings.FLARES)) actions |= TacticalControlPayload.FLARES; if (clicked(KillstreakKeyMappings.WEAPON_1)) actions |= TacticalControlPayload.WEAPON_1;
        if (clicked(KillstreakKeyMappings.WEAPON_2)) actions |= TacticalControlPayload.WEAPON_2; if (clicked(KillstreakKeyMappings.WEAPON_3)) actions |= TacticalControlPayload.WEAPON_3; if (clicked(KillstreakKeyMappings.WEAPON_4)) actions |= TacticalControlPayload.WEAPON_4;
        // Zoom is a local toggle that only changes FOV and mouse sensitivity; it is not sent to
        // the server and is ignored during a presentation.
        if (clicked(KillstreakKeyMappings.WEAPON_5)) actions |= TacticalControlPayload.WEAPON_5; if (clicked(KillstreakKeyMappings.ZOOM) && !StreakPresentation.busy()) zoom = !zoom;
        // SECONDARY is set only on the tick the use key goes from released to held; holding it
        // down does not repeat the bit.
        float move = 0, strafe = 0; boolean use = held(minecraft.options.keyUse); if (use && !secondaryHeld) actions |= TacticalControlPayload.SECONDARY; secondaryHeld = use;
        // move and strafe are each -1, 0 or 1, and opposite keys pressed together cancel to 0.
        if (minecraft.screen == null && minecraft.isWindowActive()) { move = (held(minecraft.options.keyUp) ? 1 : 0) - (held(minecraft.options.keyDown) ? 1 : 0); strafe = (held(minecraft.options.keyRight) ? 1 : 0) - (held(minecraft.options.keyLeft) ? 1 : 0); if (held(minecraft.options.keyAttack)) actions |= TacticalControlPayload.FIRE; if (held(minecraft.options.keyJump)) actions |= TacticalControlPayload.UP; if (held(minecraft.options.keyShift)) actions |= TacticalControlPayload.DOWN; if (held(KillstreakKeyMappings.BOOST)) actions |= TacticalControlPayload.BOOST; }
        // While a presentation is busy, movement is zeroed and every action bit except EXIT is
        // masked out.
        if (StreakPresentation.busy()) { move = strafe = 0; actions &= TacticalControlPayload.EXIT; }
        // The sequence is pre-incremented, so the first packet after entry carries 1.
        PacketDistributor.sendToServer(new TacticalControlPayload(yaw, pitch, move, strafe, actions, ++sequence)); }
    /**
     * Sends a packet with no movement and only the EXIT bit; callers use it just before tearing
     * down locally.
     */
    private static void sendExit() { PacketDistributor.sendToServer(new TacticalControlPayload(yaw, pitch, 0, 0, TacticalControlPayload.EXIT, ++sequence)); }

    /**
     * Zeroes the player's own movement input while controlling, transitioning or using the tablet,
     * so WASD drives only the unit.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent event) { if (remote() || StreakPresentation.transitioning() || TabletTargeting.active()) { Input input = event.getInput(); input.forwardImpulse = 0; input.leftImpulse = 0; input.up = input.down = input.left = input.right = input.jumping = input.shiftKeyDown = false; } }
    /**
     * Mouse look is applied once per render frame, not per tick. captured requires no screen, a
     * grabbed mouse and a focused window.
     */
    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event) { StreakPresentation.beginFrame(); TargetingDeviceAnimations.beginFrame(); NativeArsenalView.beginFrame(); TabletTargeting.frame(); NativePrecisionScopeHud.frame(); Minecraft minecraft = Minecraft.getInstance(); if (!remote()) return; double x = minecraft.mouseHandler.xpos(), y = minecraft.mouseHandler.ypos(); boolean captured = minecraft.screen == null && minecraft.mouseHandler.isMouseGrabbed() && minecraft.isWindowActive();
        // Deltas of 5000 pixels or more are discarded. With the sensitivity option at 0.5, raw is
        // 0.5 and the result is 0.125*8*0.15, or 0.15 degrees per pixel (about 0.083 zoomed).
        // Cruise wraps pitch so it can loop; wheelson clamps to -45..60 and other modes to
        // -85..88.
        if (captured && mouseCaptured && !StreakPresentation.busy()) { double dx = x - mouseX, dy = y - mouseY; if (Math.abs(dx) < 5000 && Math.abs(dy) < 5000) { double raw = minecraft.options.sensitivity().get() * .6 + .2; double sensitivity = raw * raw * raw * 8 * .15 * (zoom ? .55 : 1); yaw = Mth.wrapDegrees(yaw + (float)(dx * sensitivity)); pitch += (float)(dy * sensitivity * (minecraft.options.invertYMouse().get() ? -1 : 1)); pitch = state.mode().equals("cruise") ? Mth.wrapDegrees(pitch) : Mth.clamp(pitch, state.mode().equals("wheelson") ? -45 : -85, state.mode().equals("wheelson") ? 60 : 88); } }
        // Gunship angles are then clamped against the ship's interpolated flight yaw. The cursor
        // position is stored every frame, even when not captured, so the next captured frame
        // starts from the current position.
        if (state.mode().equals("gunship") && minecraft.level != null && minecraft.level.getEntity(state.entityId()) instanceof TacticalUnitEntity gunship) { yaw = GunshipFlight.clampYaw(yaw, gunship.renderFlightYaw(minecraft.getTimer().getGameTimeDeltaPartialTick(true))); pitch = GunshipFlight.clampPitch(pitch); } mouseX = x; mouseY = y; mouseCaptured = captured; attach(); }
    /**
     * Highest priority lets the tablet claim the click first. A use press while controlling
     * becomes a pending SECONDARY and is cancelled, so vanilla use does not run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void tabletMouse(InputEvent.MouseButton.Pre event) { if (TabletTargeting.mouseButton(event.getButton(), event.getAction())) { event.setCanceled(true); return; } Minecraft minecraft = Minecraft.getInstance(); if (!remote() || StreakPresentation.busy() || minecraft.screen != null || !minecraft.isWindowActive()) return; if (event.getAction() == GLFW.GLFW_PRESS && minecraft.options.keyUse.isConflictContextAndModifierActive() && minecraft.options.keyUse.matchesMouse(event.getButton())) { pendingActions |= TacticalControlPayload.SECONDARY; event.setCanceled(true); } }
    @SubscribeEvent public static void tabletKey(InputEvent.Key event) { TabletTargeting.keyboard(Minecraft.getInstance().getWindow().getWindow(), event.getKey(), event.getScanCode(), event.getAction(), event.getModifiers()); }
    /**
     * Scrolling is blocked during control or a presentation. In a gunship, scrolling up queues
     * CYCLE and scrolling down queues CYCLE_BACK.
     */
    @SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent event) { if (TabletTargeting.scroll(event.getScrollDeltaY())) { event.setCanceled(true); return; } if (remote() || StreakPresentation.busy()) { event.setCanceled(true); if (remote() && !StreakPresentation.busy() && state.mode().equals("gunship") && event.getScrollDeltaY() != 0) pendingActions |= event.getScrollDeltaY() > 0 ? TacticalControlPayload.CYCLE : TacticalControlPayload.CYCLE_BACK; } }
    /**
     * FOV precedence: remote view, then the targeting-device lerp from the current FOV to the
     * aimed FOV, then the fixed 28 of the scope. EntryScenes runs last and may replace any of
     * these.
     */
    @SubscribeEvent public static void fov(ViewportEvent.ComputeFov event) { if (remote()) event.setFOV(fov() + StreakPresentation.fovAdjustment()); else if (TargetingDeviceAnimations.active()) event.setFOV(Mth.lerp(TargetingDeviceAnimations.zoom(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)), event.getFOV(), TargetingDeviceAnimations.aimedFov())); else if (scoping()) event.setFOV(28); EntryScenes.overrideFov(event); }
    /**
     * Remote angles replace the camera's angles. Presentation roll and entry-scene overrides come
     * next, and the shake is added last so it sits on top of every override.
     */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event) { if (remote()) { event.setYaw(yaw); event.setPitch(pitch); } event.setRoll(event.getRoll() + StreakPresentation.cameraRoll()); EntryScenes.overrideAngles(event); Vector3f shake = shakeAngles(); event.setYaw(event.getYaw() + shake.x); event.setPitch(event.getPitch() + shake.y); event.setRoll(event.getRoll() + shake.z); }
    /**
     * The phase is game ticks plus the partial tick, and three different frequencies keep the axes
     * out of step. The scale is the strength times the screen-effect option, with yaw at 0.7,
     * pitch at 1 and roll at 0.5 of it.
     */
    private static Vector3f shakeAngles() { Minecraft minecraft = Minecraft.getInstance(); if (impactStrength <= 0 || minecraft.level == null) return new Vector3f(); float seconds = minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(true); float scale = impactStrength * minecraft.options.screenEffectScale().get().floatValue(); return new Vector3f((float)Math.cos(seconds * 3.7) * scale * .7f, (float)Math.sin(seconds * 2.6) * scale, (float)Math.sin(seconds * 4.1) * scale * .5f); }
    /**
     * Builds the camera rotation with the shake removed from its angles, then multiplies by the
     * inverse of the real camera rotation, so the pose receives only the shake offset.
     */
    public static void cinematicShake(PoseStack pose) { Vector3f shake = shakeAngles(); if (shake.lengthSquared() == 0) return; Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera(); Quaternionf shaken = new Quaternionf().rotationYXZ( (float) Math.PI - (camera.getYRot() - shake.x) * Mth.DEG_TO_RAD, -(camera.getXRot() - shake.y) * Mth.DEG_TO_RAD, -(camera.getRoll() - shake.z) * Mth.DEG_TO_RAD); pose.mulPose(new Quaternionf(camera.rotation()).invert().mul(shaken)); }
    /**
     * While the device animation is active, its optics flag decides. Otherwise the player must be
     * using the designator item, and one whose Reward tag is mortar_strike does not count.
     */
    private static boolean scoping() { if (TargetingDeviceAnimations.active()) return TargetingDeviceAnimations.opticsVisible(); LocalPlayer player = Minecraft.getInstance().player; return player != null && player.isUsingItem() && player.getUseItem().is(ZalvinexMod.DESIGNATOR.get()) && !player.getUseItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("Reward").equals("mortar_strike"); }
    /**
     * Cancels attack, use and pick during control, a presentation or a blocking device animation,
     * and suppresses the swing.
     */
    @SubscribeEvent public static void interact(InputEvent.InteractionKeyMappingTriggered event) { if (remote() || StreakPresentation.busy() || TargetingDeviceAnimations.blocksUse()) { event.setCanceled(true); event.setSwingHand(false); } }
    /**
     * The checks short-circuit in order, so once StreakPresentation.renderHands returns true the
     * later renderHands calls are not made.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void hand(RenderHandEvent event) { if (StreakPresentation.renderHands(event) || remote() || NativeArsenalView.renderHands(event) || TargetingDeviceAnimations.renderHands(event)) event.setCanceled(true); }
    /**
     * During a presentation only the right arm may render, and only for a one-hand call; control
     * and device or arsenal views hide both arms.
     */
    @SubscribeEvent public static void arm(RenderArmEvent event) { if (remote() || NativeArsenalView.active() || TargetingDeviceAnimations.active() || (StreakPresentation.busy() && (!StreakPresentation.oneHandCall() || event.getArm() != HumanoidArm.RIGHT))) event.setCanceled(true); }
    /**
     * Hides the vanilla crosshair under the tablet or the precision scope overlay.
     */
    @SubscribeEvent public static void tabletCrosshair(RenderGuiLayerEvent.Pre event) { if ((TabletTargeting.active() || NativePrecisionScopeHud.visible()) && event.getName().equals(VanillaGuiLayers.CROSSHAIR)) event.setCanceled(true); }
    /**
     * Replaces the entire vanilla GUI during control or a crash sequence. With the GUI hidden it
     * draws only the blackout, and the event is cancelled either way.
     */
    @SubscribeEvent public static void guiPre(RenderGuiEvent.Pre event) { if (!remote() && !AircraftCrashClient.active()) return; if (!Minecraft.getInstance().options.hideGui) { if (remote() && StreakPresentation.remoteHudVisible()) TacticalHud.remote(event.getGuiGraphics()); TacticalHud.banner(event.getGuiGraphics()); StreakPresentation.renderGui(event.getGuiGraphics()); OptionalClientIntegrations.remoteOverlay(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false)); NativeRadioSubtitles.render(event.getGuiGraphics()); } else StreakPresentation.renderBlackout(event.getGuiGraphics()); event.setCanceled(true); }
    /**
     * The normal-play overlay runs after vanilla; with the GUI hidden it still draws the blackout
     * so presentation fades keep working.
     */
    @SubscribeEvent public static void gui(RenderGuiEvent.Post event) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft.player == null) return; if (minecraft.options.hideGui) { StreakPresentation.renderBlackout(event.getGuiGraphics()); return; } GuiGraphics graphics = event.getGuiGraphics(); TacticalHud.normal(graphics); TacticalHud.banner(graphics); StreakPresentation.renderGui(graphics);
        // The scope overlay wins. Otherwise laser marking draws a crosshair with a range read from
        // a 160-block pick, so a miss reads about 160 m.
        if (scoping()) NativePrecisionScopeHud.render(graphics);
        else if (TargetingDeviceAnimations.laserMarking()) { int cx = graphics.guiWidth() / 2, cy = graphics.guiHeight() / 2, color = 0xffb7d87a; HitResult hit = minecraft.player.pick(160, 0, false); graphics.hLine(cx - 4, cx + 4, cy, color); graphics.vLine(cx, cy - 4, cy + 4, color); graphics.drawCenteredString(minecraft.font, "RANGE " + (int) minecraft.player.getEyePosition().distanceTo(hit.getLocation()) + " m", cx, cy + 30, color); graphics.drawCenteredString(minecraft.font, Component.translatable("hud.zalvinex.designate"), cx, cy + 65, color); }
        // Subtitles are drawn last so they sit above the HUD and the presentation layers.
        NativeRadioSubtitles.render(graphics); }
    /**
     * Converts a top-left box into the center point that OriginalRewardUi.icon takes; for x 10 and
     * size 16 that center is 18.
     */
    public static void icon(GuiGraphics graphics, String reward, int x, int y, int size) { OriginalRewardUi.icon(graphics, reward, x + size / 2f, y + size / 2f, size, -1, 1f); }
}
