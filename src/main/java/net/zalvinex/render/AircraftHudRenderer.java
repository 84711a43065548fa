/*
 * Draws the gunship and chopper gunner HUDs each frame, placing every element from the named scene
 * layouts in NativeSceneUi and filling it with live values read from TacticalClient. Packets reach
 * accept, which compares each one with the previous packet to record when the aircraft was
 * entered, when the weapon changed and when a shot was fired. render turns those timestamps into
 * animation times. While it draws, render collects a list of reserved screen boxes so that panels
 * placed with RemoteHudLayout.placePanel avoid elements already drawn. The finished list is kept
 * for the next frame and handed out by reservations. All state is static and shared, and reset
 * returns it to the no-aircraft state.
 */
package net.zalvinex.render;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.ResearchCombat;
import net.zalvinex.universal.TacticalViewPayload;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the gunship and chopper gunner HUDs from native scene UI layouts.
 */
public final class AircraftHudRenderer {

    /**
     * Colours are ARGB with a full alpha byte; label swaps that byte for the widget's own alpha.
     */
    private static final int WHITE = 0xffecf0e9;
    private static final int MUTED = 0xffb2bdb3;
    private static final int RED = 0xffee7565;
    private static final int AMBER = 0xffe1bb75;
    /**
     * Indexed in parallel with CALIBERS by the weapon index after it is clamped to 0..2.
     */
    private static final String[] RETICLES = {"Reticle25mm", "Reticle40mm", "Reticle105mm"};
    private static final String[] CALIBERS = {"25mm", "40mm", "105mm"};
    /** Scene slots reserved every frame so that placed panels avoid them. */
    private static final List<String> FIXED_INSTRUMENTS = List.of(
            "FluffTextTitle", "OnlineStatusTitle", "OnlineStatus", "FluffStats", "SpeedStats", "FluffStats3",
            "FluffStats6", "FluffStats7", "GunshipFluffCompass", "DroneCompass", "FuelBar");
    /**
     * -1 means no aircraft is being tracked, so the first packet for any entity id counts as
     * entering a new aircraft.
     */
    private static int entity = -1;
    private static int weapon = -1;
    /**
     * Values from the previous packet, kept only so accept can tell that ammo dropped or the
     * cooldown rose since then.
     */
    private static int lastCooldown;
    private static int[] lastAmmo = new int[3];
    /**
     * Millisecond timestamps from Util.getMillis, set when the aircraft was entered and when the
     * weapon last changed.
     */
    private static long entered;
    private static long switched;
    /**
     * Long.MIN_VALUE stands for never fired; reticle then treats the time since firing as
     * unbounded, so the Firing sequence never starts.
     */
    private static long fired = Long.MIN_VALUE;
    /**
     * Time of the first frame drawn since the last reset; used for the gunship boot animation.
     */
    private static long firstVisible = Long.MIN_VALUE;
    /**
     * Reservations from the last finished frame, together with the GUI size they were computed
     * for.
     */
    private static List<RemoteHudLayout.Box> occupied = List.of();
    private static int occupiedWidth;
    private static int occupiedHeight;
    /**
     * Cached result of the look-direction ray and the game tick it was taken on; Long.MIN_VALUE
     * forces a fresh ray.
     */
    private static long targetTick = Long.MIN_VALUE;
    private static Vec3 target;

    private AircraftHudRenderer() {}

    /**
     * True only for the two aircraft modes, and only when both layouts that render needs are
     * loaded.
     */
    static boolean available(String mode) {
        return (mode.equals("gunship") || mode.equals("chopper"))
                && NativeSceneUi.widget("GunshipWeapons") != null
                && NativeSceneUi.widget("ApacheScreenElements") != null;
    }

    /**
     * occupiedWidth and occupiedHeight stay as they were, but occupied becomes empty, so
     * reservations returns nothing until the next frame finishes.
     */
    static void reset() {
        weapon = -1;
        entity = -1;
        lastCooldown = 0;
        lastAmmo = new int[3];
        switched = 0L;
        entered = 0L;
        firstVisible = Long.MIN_VALUE;
        fired = Long.MIN_VALUE;
        occupied = List.of();
        targetTick = Long.MIN_VALUE;
        target = null;
    }

    /**
     * Packets for any other mode are ignored. A new entity id resets all state and starts the
     * entry and switch timers together, with no fire detection because there is no earlier packet
     * to compare. For the same entity, a shot is detected when the selected slot's ammo drops, for
     * example from 40 to 39. In chopper mode a rise in the cooldown also counts as a shot. The
     * ammo array is cloned so the stored baseline is separate from the packet's array.
     */
    static void accept(TacticalViewPayload packet) {
        if (!packet.mode().equals("gunship") && !packet.mode().equals("chopper")) return;
        long now = Util.getMillis();
        if (entity != packet.entityId()) {
            reset();
            entity = packet.entityId();
            switched = entered = now;
            weapon = packet.weapon();
            lastAmmo = packet.ammo().clone();
        } else {
            if (weapon != packet.weapon()) { weapon = packet.weapon(); switched = now; }
            // Clamping keeps the index inside the three slots: weapon 3 reads slot 2 and -1 reads
            // slot 0.
            int selected = Mth.clamp(packet.weapon(), 0, 2);
            if (packet.ammo()[selected] < lastAmmo[selected]
                    || (packet.mode().equals("chopper") && packet.cooldown() > lastCooldown)) fired = now;
            lastAmmo = packet.ammo().clone();
        }
        // Stored in both branches, so the next chopper comparison is always against the packet
        // just before it.
        lastCooldown = packet.cooldown();
    }

    /**
     * Boxes are pixel positions for one GUI size, so after a resize an empty list is returned
     * instead of stale boxes until a frame at the new size has been drawn.
     */
    static List<RemoteHudLayout.Box> reservations(GuiGraphics gui) {
        return occupiedWidth == gui.guiWidth() && occupiedHeight == gui.guiHeight() ? occupied : List.of();
    }

    /**
     * Returns false without drawing when the mode or layouts are unavailable or no level or camera
     * exists. If the client state already names another entity, that state goes through accept
     * first so the timers match the aircraft being shown. The batch is closed by
     * try-with-resources even if drawing throws.
     */
    static boolean render(GuiGraphics gui, String mode) {
        Minecraft mc = Minecraft.getInstance();
        if (!available(mode) || mc.level == null || mc.getCameraEntity() == null) return false;
        if (entity != TacticalClient.state.entityId()) accept(TacticalClient.state);
        try (NativeSceneUi.Batch ignored = NativeSceneUi.batch(gui)) {
            long now = Util.getMillis();
            if (firstVisible == Long.MIN_VALUE) firstVisible = now;
            boolean gunship = mode.equals("gunship");
            // The layouts are authored for a 1080-unit-high screen; a GUI 540 high gives a scale
            // of 0.5.
            float scale = gui.guiHeight() / 1080f;
            Widget root = new Widget(gunship ? "GunshipControls" : "ApacheScreenElements",
                    new NativeSceneUi.Rect(0, 0, gui.guiWidth(), gui.guiHeight()), 1);
            // For the gunship, boot time is the larger of the time since entry and the BootUp
            // length minus 300 plus the time since first visible. With the default length of 7300,
            // the first frame already sits at 7000, near the end of the sequence. The chopper uses
            // the time since entry alone.
            float boot = gunship
                    ? Math.max(now - entered, NativeSceneUi.sequenceLength("GunshipControls", "BootUp", 7300)
                            - 300 + now - firstVisible)
                    : now - entered;
            // Fixed instruments are reserved before anything is placed. Missing slots give
            // zero-size boxes, which reserve skips.
            List<RemoteHudLayout.Box> reservations = new ArrayList<>();
            for (String field : FIXED_INSTRUMENTS) reserve(reservations, child(root, field, "", 0, scale).box);
            NativeSceneUi.Rect vision = child(root, "VisionSystem", "", 0, scale).box;
            // The vision box is reserved with an extra 72 scaled units below it.
            reserve(reservations, new NativeSceneUi.Rect(vision.x(), vision.y(), vision.w(), vision.h() + 72 * scale));
            // The exit hint comes from a separate controls layout laid over the same full-screen
            // box as root.
            Widget exit = child(new Widget(gunship ? "GunshipControls" : "ApacheControls", root.box, 1),
                    "InstructionExit", "", 0, scale);
            reserve(reservations, exit.box);
            // Draw order matters: health, armament and the target text are placed against the
            // boxes reserved by the calls before them.
            reticle(gui, root, gunship, scale, now);
            zoom(gui, root, scale, reservations);
            instruments(gui, root, gunship, scale, boot, reservations);
            fuel(gui, root, scale);
            vision(gui, root, scale);
            compass(gui, root, gunship, scale);
            health(gui, gunship, scale, reservations);
            armament(gui, gunship, scale, reservations);
            warnings(gui, root, scale, reservations);
            damage(gui);
            label(gui, exit, "[" + key(KillstreakKeyMappings.EXIT) + "] " + nativeText("593f2b158c8908b0"), WHITE, scale);
            // Published only once every panel has been reserved, so reservations never returns a
            // half-built list.
            occupied = List.copyOf(reservations); occupiedWidth = gui.guiWidth(); occupiedHeight = gui.guiHeight();
            return true;
        }
    }

    /**
     * Resolves a child's animated rect and alpha within the parent's layout. A missing child gives
     * a nameless widget with zero size and alpha, which label, image-free drawing and reserve all
     * skip. If the node names a nested widget, that name is carried on so later child calls look
     * inside the nested layout. The child's alpha is multiplied by the parent's.
     */
    private static Widget child(Widget parent, String field, String sequence, float time, float scale) {
        NativeSceneUi.Layer layer = NativeSceneUi.childState(parent.name, field, sequence, time, parent.box, scale);
        if (layer == null) return new Widget("", new NativeSceneUi.Rect(0, 0, 0, 0), 0);
        JsonObject node = NativeSceneUi.widget(parent.name).getAsJsonObject("nodes").getAsJsonObject(field);
        // Nodes without an alignment, or with any value other than Center or Right, are
        // left-aligned.
        Alignment alignment = !node.has("alignment") ? Alignment.LEFT : switch (node.get("alignment").getAsString()) {
            case "Center" -> Alignment.CENTER;
            case "Right" -> Alignment.RIGHT;
            default -> Alignment.LEFT;
        };
        return new Widget(node.has("widget") ? node.get("widget").getAsString() : parent.name, layer.rect(),
                parent.alpha * layer.alpha(), alignment);
    }

    /**
     * Draws nothing when the child is missing or has no image; otherwise copies the layer with its
     * alpha multiplied by the parent's.
     */
    private static void image(GuiGraphics gui, Widget parent, String field, String sequence, float time, float scale) {
        NativeSceneUi.Layer child = NativeSceneUi.childState(parent.name, field, sequence, time, parent.box, scale);
        if (child == null || child.image() == null) return;
        NativeSceneUi.drawLayer(gui, new NativeSceneUi.Layer(child.image(), child.rect(),
                child.alpha() * parent.alpha, child.rotation(), child.scale(), child.sprite()));
    }

    /**
     * The chopper always uses index 0. The gunship shows the inactive reticle while the selected
     * weapon (0..2) is reloading. The caliber's Active sequence is timed from the last weapon
     * switch.
     */
    private static void reticle(GuiGraphics gui, Widget root, boolean gunship, float scale, long now) {
        int selected = TacticalClient.state.weapon();
        int index = gunship ? Mth.clamp(selected, 0, 2) : 0;
        boolean reloading = gunship && selected < 3 && TacticalClient.reload(index) > 0;
        String field = reloading ? "ReticleInactive" : RETICLES[index];
        String active = gunship && !reloading ? "Active" + CALIBERS[index] : "";
        NativeSceneUi.Layer owner = NativeSceneUi.childState(root.name, field, active, now - switched, root.box, scale);
        if (owner == null) return;
        Widget reticle = child(root, field, active, now - switched, scale);
        // The 25mm reticle is wrapped, so its core layout is the one that holds the Reticle image.
        if (reticle.name.equals("GunshipReticle25mmWrapper")) reticle = child(reticle, "Reticle25mmCore", "", 0, scale);
        // The Firing sequence plays for its length after a shot (200 ms by default); after that
        // the reticle drops to the plain state.
        float transition = fired == Long.MIN_VALUE ? Float.MAX_VALUE : now - fired;
        String sequence = transition < NativeSceneUi.sequenceLength(reticle.name, "Firing", 200) ? "Firing" : "";
        // An idle 105mm reticle is held on the last frame of its Boot sequence instead of the
        // plain state.
        if (index == 2 && !reloading && sequence.isEmpty()) {
            sequence = "Boot";
            transition = NativeSceneUi.sequenceLength(reticle.name, "Boot", 1280);
        }
        // Scales about the centre of the owner rect by the owner's animated scale. Popping in
        // finally keeps the pose stack balanced if drawing throws.
        gui.pose().pushPose();
        try {
            NativeSceneUi.Rect b = owner.rect();
            float cx = b.x() + b.w() / 2f;
            float cy = b.y() + b.h() / 2f;
            gui.pose().translate(cx, cy, 0);
            gui.pose().scale(owner.scale(), owner.scale(), 1);
            gui.pose().translate(-cx, -cy, 0);
            image(gui, reticle, "Reticle", sequence, transition, scale);
        } finally {
            gui.pose().popPose();
        }
    }

    private static void instruments(GuiGraphics gui, Widget root, boolean gunship, float scale, float boot,
            List<RemoteHudLayout.Box> reservations) {
        // Only the gunship animates its title, status and icon with the boot time; the chopper
        // draws them in their resting state.
        String sequence = gunship ? "BootUp" : "";
        Widget title = child(root, gunship ? "FluffTextTitle" : "OnlineStatusTitle", sequence, boot, scale);
        label(gui, title, gunship ? nativeText("00d7447e14990148") : StreakReward.CHOPPER_GUNNER.displayName().getString(), WHITE, scale);
        label(gui, child(root, "OnlineStatus", sequence, boot, scale), nativeText("36a6d88e7c3ef4b3"), WHITE, scale);
        image(gui, root, gunship ? "SatelliteIcon" : "OnlineStatusIcon", sequence, boot, scale);
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // The chopper HUD ends here; coordinates, speed, altitude, heading, pitch and the target
        // readout are drawn for the gunship only.
        if (!gunship) return;
        label(gui, child(root, "FluffStats", "", 0, scale), String.format(Locale.ROOT, "X %.0f   Z %.0f",
                camera.getX(), camera.getZ()), WHITE, scale);
        label(gui, child(root, "SpeedStats", "", 0, scale), nativeText("768e0497ae345ed8") + " "
                + String.format(Locale.ROOT, "%.1f", TacticalClient.state.speed()) + " m/s", WHITE, scale);
        label(gui, child(root, "FluffStats3", "", 0, scale), nativeText("02092e06e07b92fb") + " "
                + Math.round(camera.getY()) + " m", WHITE, scale);
        label(gui, child(root, "FluffStats6", "", 0, scale), I18n.get("hud.zalvinex.heading", heading()), WHITE, scale);
        label(gui, child(root, "FluffStats7", "", 0, scale), I18n.get("hud.zalvinex.pitch", Math.round(TacticalClient.pitch())), WHITE, scale);
        // A ray that hits nothing gives null, and then no target text is drawn or reserved.
        Vec3 point = target();
        if (point != null) {
            Widget target = child(root, "GunshipTargetLocationText", "", 0, scale);
            // The layout box is only a preferred spot; placePanel moves it clear of the current
            // reservations, and the text is centred in the result.
            target = new Widget(target.name, RemoteHudLayout.placePanel(gui, target.box, reservations), 1, Alignment.CENTER);
            label(gui, target, nativeText("2c3e296a567bdc38", String.format(Locale.ROOT,
                    "%.0f / %.0f / %.0f", point.x, point.y, point.z)), WHITE, scale);
            reserve(reservations, target.box);
        }
    }

    private static void fuel(GuiGraphics gui, Widget root, float scale) {
        Widget holder = child(root, "FuelBar", "", 0, scale);
        image(gui, holder, "Background", "", 0, scale);
        Widget fill = child(holder, "Fill", "", 0, scale);
        float progress = NativeRemoteHud.fuelFraction();
        NativeSceneUi.Rect b = fill.box;
        // Fills from the bottom up: progress 0.25 in a 100-high box starts at y + 75. The colour
        // turns red below 20%.
        gui.fill(Math.round(b.x()), Math.round(b.y() + b.h() * (1f - progress)), Math.round(b.x() + b.w()), Math.round(b.y() + b.h()),
                progress < .20F ? RED : WHITE);
        label(gui, child(holder, "FuelLabel", "", 0, scale), nativeText("19b7afe9740e34e4"), WHITE, scale);
    }

    private static void vision(GuiGraphics gui, Widget root, float scale) {
        Widget holder = child(root, "VisionSystem", "", 0, scale);
        label(gui, holder, TacticalClient.state.thermal() ? nativeText("61cf635aadc8cc43")
                : I18n.get("hud.zalvinex.camera_optical"), WHITE, scale);
        label(gui, child(holder, "VisionSystemText", "", 0, scale), "["
                + key(KillstreakKeyMappings.THERMAL) + "] " + nativeText("4c8c0d7aaeb7933f"), WHITE, scale);
    }

    /**
     * The zoom meter is drawn before the other panels are placed, and its reserved area also
     * covers its labels.
     */
    private static void zoom(GuiGraphics gui, Widget root, float scale, List<RemoteHudLayout.Box> reservations) {
        Widget holder = child(root, "ZoomMeter", "", 0, scale);
        image(gui, holder, "Meter", "", 0, scale);
        NativeSceneUi.Rect meter = child(holder, "Meter", "", 0, scale).box;
        // The reserved area reaches 220 scaled units left and 240 right of the meter, plus 28
        // above and 28 below.
        reserve(reservations, new NativeSceneUi.Rect(meter.x() - 220 * scale, meter.y() - 28 * scale,
                meter.w() + 460 * scale, meter.h() + 56 * scale));
        // Maps the field of view to a fraction: 80° gives 0, 2° gives 1 and 41° gives 0.5. Values
        // outside that range are clamped.
        float fraction = Mth.clamp((80F - TacticalClient.fov()) / 78F, 0F, 1F);
        Widget guide = child(holder, "MeterGuide", "", 0, scale);
        // The guide moves from 754 scaled units below the holder top at fraction 0 to 242 at
        // fraction 1; at 0.5 it sits at 498.
        guide = new Widget(guide.name, new NativeSceneUi.Rect(guide.box.x(), holder.box.y() + (754 - fraction * 512) * scale,
                guide.box.w(), guide.box.h()), 1, guide.alignment);
        image(gui, guide, "ZoomGuide", "", 0, scale);
        label(gui, child(holder, "CloseRangeMeterLabel", "", 0, scale), "80°", MUTED, scale);
        label(gui, child(holder, "LongRangeMeterLabel", "", 0, scale), "2°", MUTED, scale);
        label(gui, child(guide, "CurrentZoom", "", 0, scale), Math.round(TacticalClient.fov()) + "°", WHITE, scale);
        Widget control = child(holder, "MedRangeMeterLabel", "", 0, scale);
        // The hint width is capped at 220 scaled units and stops 24 scaled units before the right
        // screen edge, but never drops below 1.
        control = new Widget(control.name, new NativeSceneUi.Rect(control.box.x(), control.box.y(),
                Math.max(1, Math.min(220 * scale, gui.guiWidth() - control.box.x() - 24 * scale)), control.box.h()), control.alpha);
        label(gui, control, "[" + key(KillstreakKeyMappings.ZOOM) + "] " + nativeText("2cdc95c748efc81b"), WHITE, scale);
    }

    private static void compass(GuiGraphics gui, Widget root, boolean gunship, float scale) {
        // Gunship: ring plus a needle rotated by the heading. Chopper: a 24-unit strip of lines
        // with a zero-padded heading such as 045° centred beneath it.
        if (gunship) {
            Widget holder = child(root, "GunshipFluffCompass", "", 0, scale);
            NativeSceneUi.draw(gui, "overlay_gunship_minicompass_ring", holder.box, .8F);
            NativeSceneUi.drawLayer(gui, new NativeSceneUi.Layer("overlay_gunship_minicompass_needle",
                    holder.box, .9F, heading(), 1, false));
        } else {
            Widget holder = child(root, "DroneCompass", "", 0, scale);
            NativeSceneUi.Rect b = holder.box;
            NativeSceneUi.draw(gui, "overlay_recon_drone_compass_lines",
                    new NativeSceneUi.Rect(b.x(), b.y(), b.w(), 24 * scale), .8F);
            label(gui, new Widget("", new NativeSceneUi.Rect(b.x() + b.w() / 2f - 55 * scale, b.y() + 26 * scale,
                    110 * scale, 28 * scale), 1, Alignment.CENTER), String.format(Locale.ROOT, "%03d°", heading()), WHITE, scale);
        }
    }

    /**
     * The preferred spot is 830 scaled units left of screen centre, at least 8 px from the edge,
     * and placePanel shifts it off reserved boxes.
     */
    private static void health(GuiGraphics gui, boolean gunship, float scale, List<RemoteHudLayout.Box> reservations) {
        float width = 280 * scale;
        float height = 104 * scale;
        float left = Math.max(8, gui.guiWidth() / 2f - 830 * scale);
        NativeSceneUi.Rect panel = RemoteHudLayout.placePanel(gui,
                new NativeSceneUi.Rect(left, gui.guiHeight() - 145 * scale, width, height), reservations);
        gui.fill(Math.round(panel.x()), Math.round(panel.y()), Math.round(panel.x() + panel.w()),
                Math.round(panel.y() + panel.h()), 0x40081210);
        float art = 88 * scale;
        NativeSceneUi.Rect paperDoll = new NativeSceneUi.Rect(panel.x() + 8 * scale, panel.y() + 8 * scale, art, art);
        String diagram = gunship ? "veh_diagram_gunship_" : "veh_diagram_choppergunner_";
        NativeSceneUi.draw(gui, diagram + "out", paperDoll, .8F);
        float fraction = Mth.clamp(TacticalClient.state.health() / 100F, 0F, 1F);
        // The scissor shows the glow only over the lower part of the diagram in proportion to
        // health, so health 50 lights its lower half.
        gui.enableScissor(Math.round(paperDoll.x()), Math.round(paperDoll.y() + paperDoll.h() * (1F - fraction)),
                Math.round(paperDoll.x() + paperDoll.w()), Math.round(paperDoll.y() + paperDoll.h()));
        NativeSceneUi.draw(gui, diagram + "glow", paperDoll, .18F);
        gui.disableScissor();
        float labelLeft = panel.x() + 112 * scale;
        float labelWidth = Math.max(1, panel.w() - 124 * scale);
        label(gui, new Widget("", new NativeSceneUi.Rect(labelLeft, panel.y() + 25 * scale, labelWidth, 30 * scale), 1),
                I18n.get("hud.zalvinex.hull", TacticalClient.state.health()),
                fraction < .35F ? RED : WHITE, scale);
        int barY = Math.round(panel.y() + 66 * scale);
        int barHeight = Math.max(1, Math.round(4 * scale));
        gui.fill(Math.round(labelLeft), barY, Math.round(labelLeft + labelWidth), barY + barHeight, 0x77717e74);
        gui.fill(Math.round(labelLeft), barY, Math.round(labelLeft + labelWidth * fraction), barY + barHeight,
                fraction < .35F ? RED : WHITE);
        reserve(reservations, panel);
    }

    private static void armament(GuiGraphics gui, boolean gunship, float scale, List<RemoteHudLayout.Box> reservations) {
        // The chopper always shows two rows. A panel of n rows is n × 38 + 48 scaled units high,
        // so the chopper's is 124.
        int[] slots = gunship ? ResearchWeaponHud.gunshipSlots() : new int[]{1, 0};
        float width = 430 * scale;
        float rowHeight = 38 * scale;
        float height = slots.length * rowHeight + 48 * scale;
        float margin = Math.max(8, 92 * scale);
        NativeSceneUi.Rect panel = RemoteHudLayout.placePanel(gui, new NativeSceneUi.Rect(
                gui.guiWidth() - margin - width, gui.guiHeight() - 52 * scale - height, width, height), reservations);
        Options options = Minecraft.getInstance().options;
        if (gunship) {
            for (int row = 0; row < slots.length; row++) {
                // Rows run in reverse, so the last slot returned by gunshipSlots sits in the top
                // row.
                int slot = slots[slots.length - row - 1];
                boolean selected = TacticalClient.state.weapon() == slot;
                int reload = TacticalClient.reload(slot);
                // During a reload the ammo text becomes a countdown: the reload value is divided
                // by 20 and rounded up, so 30 shows 2.
                String ammo = reload > 0
                        ? I18n.get("hud.zalvinex.reload_time", (int) Math.ceil(reload / 20.0))
                        : ResearchWeaponHud.ammo(slot);
                weaponRow(gui, panel, row, rowHeight, key(ResearchWeaponHud.key(slot)),
                        ResearchWeaponHud.name(slot), ammo, selected, reload > 0 ? AMBER : WHITE, scale);
            }
        } else {
            // With unlimited rockets the count becomes "∞", which weaponRow draws as an icon
            // instead of text.
            String rockets = ResearchWeaponHud.capability(ResearchCombat.UNLIMITED_ROCKETS) ? "∞" : Integer.toString(TacticalClient.state.rockets());
            weaponRow(gui, panel, 0, rowHeight, key(options.keyUse), nativeText("6fe68a58b2fbbb13"), rockets, false,
                    TacticalClient.rocketCooldown() > 0 ? AMBER : WHITE, scale);
            weaponRow(gui, panel, 1, rowHeight, key(options.keyAttack), nativeText("65e537e2780b72d6"), "∞", false, WHITE, scale);
        }
        // The flare count sits right-aligned on a line below the last weapon row.
        Widget flares = new Widget("", new NativeSceneUi.Rect(panel.x() + 12 * scale,
                panel.y() + slots.length * rowHeight + 15 * scale, panel.w() - 24 * scale, 26 * scale), 1, Alignment.RIGHT);
        label(gui, flares, "[" + key(KillstreakKeyMappings.FLARES) + "] " + nativeText("435dfa11cb806127")
                + " " + TacticalClient.state.flares(), MUTED, scale);
        reserve(reservations, panel);
    }

    /**
     * Draws one weapon row: key binding on the left, name in the middle and ammo right-aligned.
     * The widths are estimated from font width × 24 × scale / 9, the same size factor label uses
     * for a box that is tall enough.
     */
    private static void weaponRow(GuiGraphics gui, NativeSceneUi.Rect panel, int row, float height, String key,
            String name, String ammunition, boolean selected, int ammoColor, float scale) {
        float x = panel.x();
        float y = panel.y() + 6 * scale + row * height;
        float padding = 12 * scale;
        float textHeight = 30 * scale;
        NativeSceneUi.Rect rowRect = new NativeSceneUi.Rect(x, y, panel.w(), height - 3 * scale);
        gui.fill(Math.round(x), Math.round(y), Math.round(x + panel.w()), Math.round(y + height - 3 * scale),
                selected ? 0x66081210 : 0x40081210);
        if (selected) NativeSceneUi.draw(gui, "overlay_gunship_selectionbox", rowRect, .65F);
        String binding = "[" + key + "]";
        Font font = Minecraft.getInstance().font;
        // The key column is at least 62 scaled units and at most 38% of the panel. The ammo column
        // is at least 70 and at most 46%. The name takes whatever lies between them.
        float keyWidth = Math.min(panel.w() * .38F, Math.max(62 * scale, font.width(binding) * 24 * scale / 9 + 8 * scale));
        float ammoWidth = Math.min(panel.w() * .46F, Math.max(70 * scale, font.width(ammunition) * 24 * scale / 9 + 4 * scale));
        float ammoX = x + panel.w() - padding - ammoWidth;
        float nameX = x + padding + keyWidth + 12 * scale;
        label(gui, new Widget("", new NativeSceneUi.Rect(x + padding, y, keyWidth, textHeight), 1),
                binding, selected ? WHITE : MUTED, scale);
        label(gui, new Widget("", new NativeSceneUi.Rect(nameX, y, Math.max(1, ammoX - 12 * scale - nameX), textHeight), 1),
                name, selected ? WHITE : MUTED, scale);
        // An "∞" value is drawn as the infinite icon, so ammoColor has no effect on that row.
        if (ammunition.equals("∞")) {
            NativeSceneUi.draw(gui, "apache_icon_infinite", new NativeSceneUi.Rect(x + panel.w()
                    - padding - 45 * scale, y + 5 * scale, 45 * scale, 20 * scale), .9F);
        } else {
            label(gui, new Widget("", new NativeSceneUi.Rect(ammoX, y, ammoWidth, textHeight), 1,
                    Alignment.RIGHT), ammunition, ammoColor, scale);
        }
    }

    private static void warnings(GuiGraphics gui, Widget root, float scale, List<RemoteHudLayout.Box> reservations) {
        // Low fuel blinks: it shows for 500 ms of every 800 ms cycle.
        if (TacticalClient.fuel() < 200 && Util.getMillis() % 800L < 500L) {
            Widget warning = child(root, "LowFuelWarning", "", 0, scale);
            label(gui, warning, nativeText("3a17bcb1022319ab"), RED, scale);
            reserve(reservations, warning.box);
        }
        // The critical damage warning only appears for the gunship layout, below 30 health.
        if (TacticalClient.state.health() < 30 && root.name.equals("GunshipControls")) {
            Widget warning = child(root, "CriticalDamageWarning", "", 0, scale);
            Widget text = child(warning, "WarningText", "", 0, scale);
            // The text gets alpha 1 instead of the alpha inherited from its parents, so a faded
            // warning container still shows it at full strength.
            label(gui, new Widget(text.name, text.box, 1), nativeText("476237bde4745277"), RED, scale);
            reserve(reservations, text.box);
        }
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // The gimbal limit shows when the look yaw is more than 88° from the mount yaw, after
        // wrapping into -180..180, or when pitch is beyond 74° either way.
        if (root.name.equals("GunshipControls") && camera instanceof TacticalUnitEntity plane
                && (Math.abs(Mth.wrapDegrees(TacticalClient.yaw() - GunshipFlight.mountYaw(plane.renderFlightYaw(0)))) > 88
                || Math.abs(TacticalClient.pitch()) > 74)) {
            label(gui, child(root, "GunshipWeaponStatus", "", 0, scale),
                    I18n.get("hud.zalvinex.gimbal_limit"), AMBER, scale);
        }
    }

    private static void damage(GuiGraphics gui) {
        int health = TacticalClient.state.health();
        if (health >= 75) return;
        // Cracks start below 75 health and get worse: 60–74 is level 1, 45–59 level 2, 25–44 level
        // 3 and below 25 level 4, so 50 gives level 2.
        int level = health < 25 ? 4 : health < 45 ? 3 : health < 60 ? 2 : 1;
        // Crack opacity is 0.22 times the player's screen effect scale option, so setting that
        // option to zero hides the cracks.
        float opacity = ((Number) Minecraft.getInstance().options.screenEffectScale().get()).floatValue();
        NativeSceneUi.draw(gui, "overlay_gunship_damagecrack_" + level,
                new NativeSceneUi.Rect(0, 0, gui.guiWidth(), gui.guiHeight()), .22F * opacity);
    }

    /**
     * Skips empty boxes, invisible widgets and empty text. Font lines are 9 px high, so size
     * scales the text to 24 scaled units, at least 5, but never taller than the box. capacity is
     * the box width in unscaled font pixels. Text wider than that is cut and given an ellipsis, or
     * dropped entirely if not even the ellipsis fits.
     */
    private static void label(GuiGraphics gui, Widget widget, String value, int color, float scale) {
        NativeSceneUi.Rect b = widget.box;
        if (b.w() <= 0 || b.h() <= 0 || widget.alpha <= 0 || value.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        float size = Math.min(Math.max(5F, 24 * scale), b.h()) / 9F;
        if (size <= 0) return;
        int capacity = Math.max(1, (int) (b.w() / size));
        if (font.width(value) > capacity) {
            int marker = font.width("…");
            value = capacity < marker ? "" : font.plainSubstrByWidth(value, capacity - marker) + "…";
        }
        float free = Math.max(0, b.w() - font.width(value) * size);
        // Right alignment uses all the spare width and centre uses half of it. Text that overflows
        // has no spare width and starts at the left edge.
        float indent = widget.alignment == Alignment.RIGHT ? free
                : widget.alignment == Alignment.CENTER ? free / 2F : 0F;
        gui.pose().pushPose();
        try {
            gui.pose().translate(b.x() + indent, b.y() + (b.h() - 9 * size) / 2F, 0);
            gui.pose().scale(size, size, 1);
            // Alpha is kept at 4 or more because Minecraft's Font treats a colour whose alpha byte
            // has none of its top six bits set as fully opaque.
            int alpha = Mth.clamp(Math.round(widget.alpha * 255), 4, 255);
            gui.drawString(font, value, 0, 0, (color & 0xffffff) | (alpha << 24), true);
        } finally {
            gui.pose().popPose();
        }
    }

    /**
     * Zero-size boxes, such as those from missing layout children, are never reserved. The rest
     * are rounded to whole pixels.
     */
    private static void reserve(List<RemoteHudLayout.Box> reservations, NativeSceneUi.Rect box) {
        if (box.w() > 0 && box.h() > 0) reservations.add(new RemoteHudLayout.Box(Math.round(box.x()), Math.round(box.y()),
                Math.round(box.w()), Math.round(box.h())));
    }

    /**
     * All HUD strings are translation keys made of a fixed prefix and the given id, with optional
     * format arguments.
     */
    private static String nativeText(String id, Object... args) {
        return Component.translatable("hud.zalvinex.aircraft." + id, args).getString();
    }
    /**
     * Adds 180 to the rounded yaw and wraps into 0..359: yaw 0 reads 180 and yaw -90 reads 90.
     * floorMod keeps negative yaws non-negative.
     */
    private static int heading() { return Math.floorMod(Math.round(TacticalClient.yaw()) + 180, 360); }
    /**
     * Casts a ray up to 2048 blocks from the camera along the look direction, against block
     * colliders only and ignoring fluids. The result is cached for 4 game ticks. It is redone at
     * once if there is no cached value or the game time has gone backwards. A miss clears the
     * target to null.
     */
    private static Vec3 target() {
        Minecraft mc = Minecraft.getInstance();
        long tick = mc.level.getGameTime();
        if (targetTick == Long.MIN_VALUE || tick < targetTick || tick - targetTick >= 4L) {
            targetTick = tick;
            Vec3 from = mc.gameRenderer.getMainCamera().getPosition();
            Vec3 to = from.add(Vec3.directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw()).scale(2048));
            BlockHitResult hit = mc.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mc.getCameraEntity()));
            target = hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
        }
        return target;
    }
    /**
     * The key's display text as the player currently has it bound.
     */
    private static String key(KeyMapping mapping) { return mapping.getTranslatedKeyMessage().getString(); }

    /**
     * name is the layout that child looks up nodes in. The three-argument form is left-aligned.
     */
    private record Widget(String name, NativeSceneUi.Rect box, float alpha, Alignment alignment) {
        Widget(String name, NativeSceneUi.Rect box, float alpha) { this(name, box, alpha, Alignment.LEFT); }
    }

    private enum Alignment { LEFT, CENTER, RIGHT }
}
