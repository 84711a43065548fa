/*
 * Runs a client-side target picker drawn on an in-world tablet. open() captures the player, level
 * and camera, forces first person and hides the cursor. Each tick, tick() ages the session and
 * closes it if that context changes. Each frame, surface() projects the tablet's surface triangles
 * and the input methods hit-test the cursor into tablet pixels; paint() then draws the map UI into
 * a NativeImage. submit() sends the chosen block positions and headings to the server, and
 * result() or confirmed() handle the reply. All state is static, so at most one session exists;
 * revision is incremented whenever selection, view or status changes.
 */
package net.zalvinex.render.tablet;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zalvinex.audio.StreakSounds;
import net.zalvinex.render.ImportedCastModel;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.render.MgbEffects;
import net.zalvinex.render.NativeSceneUi;
import net.zalvinex.render.StreakPresentation;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.universal.TacticalMapPayload;
import net.zalvinex.universal.TacticalTargetPayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

public final class TabletTargeting {
    /**
     * Null means no targeting is active; every public entry point checks this through active().
     */
    private static Session session;
    /**
     * Camera type to restore after a confirmed launch. It is kept, together with the player and
     * level it belongs to, until tick() sees the player or level change or the presentation leave
     * its "confirmed" stage.
     */
    private static CameraType finishingType;
    private static LocalPlayer finishingPlayer;
    private static ClientLevel finishingLevel;
    /**
     * Opaque ARGB colours used for the map, the markers and the labels.
     */
    private static final int GREEN = 0xFFB7D889, ORANGE = 0xFFFFAB79, WHITE = 0xFFE9F1E3;
    private static final int ENEMY = 0xFFFF6258, ALLY = 0xFF66C5FF;

    private TabletTargeting() {
    }

    public static boolean active() {
        return session != null;
    }

    public static String reward() {
        return active() ? session.data.reward() : "";
    }

    /**
     * Adds the partial tick so animation stays smooth between ticks; for example, age 12 with a
     * partial tick of 0.5 gives 12.5.
     */
    public static float elapsed() {
        return active() ? session.age + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true) : 0f;
    }

    public static long revision() {
        return active() ? session.revision : 0L;
    }

    /**
     * Tears down any earlier session without sending a cancel, then opens a new one only if the
     * player is alive and neither TacticalClient.remote() nor MgbEffects.interruptingControl()
     * holds control.
     */
    public static void open(TacticalMapPayload data) {
        reset(false);
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive()
                || TacticalClient.remote() || MgbEffects.interruptingControl()) {
            return;
        }
        // The Session constructor records the current camera type, so it must run before the
        // camera is switched below; otherwise reset() would restore first person.
        session = new Session(data, mc);
        TacticalClient.mapReward = data.reward();
        // Starts with an empty contact array; Session.contacts is still null, so the first tick
        // sees a change and sets contactAge to 0.
        TacticalClient.mapContacts = new int[0];
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.player.stopUsingItem();
        KeyMapping.releaseAll();
        mc.mouseHandler.releaseMouse();
        // The mouse is released but the cursor stays hidden; pointing comes from the raw window
        // cursor position mapped onto the tablet by hit().
        GLFW.glfwSetInputMode(mc.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        SceneTabletScreen.begin(data.reward(), "targeting");
    }

    /**
     * Also restores any pending finishing camera, even when no session is open. A cancel is sent
     * to the server only when cancel is true and the same live, connected player and level still
     * exist.
     */
    public static void reset(boolean cancel) {
        restoreFinishingCamera();
        var old = session;
        if (old == null) return;
        // Clearing the field first makes active() false for the rest of the cleanup.
        session = null;
        var mc = Minecraft.getInstance();
        if (cancel && mc.player == old.player && mc.level == old.level
                && mc.getConnection() != null && mc.player.isAlive()) {
            // A cancel uses an empty point list and the true flag, a form submit() never produces.
            PacketDistributor.sendToServer(new TacticalTargetPayload(new int[0], 0, true));
        }
        mc.options.setCameraType(old.cameraType);
        KeyMapping.releaseAll();
        GLFW.glfwSetInputMode(mc.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        // Grabs the mouse again only in normal gameplay: no screen open, a live player, a loaded
        // level and a focused window.
        if (mc.screen == null && mc.player != null && mc.player.isAlive() && mc.level != null && mc.isWindowActive()) {
            mc.mouseHandler.grabMouse();
        }
        TacticalClient.mapReward = "";
        TacticalClient.mapContacts = new int[0];
    }

    private static void restoreFinishingCamera() {
        var mc = Minecraft.getInstance();
        if (finishingType != null) {
            mc.options.setCameraType(finishingType);
        }
        finishingType = null;
        finishingPlayer = null;
        finishingLevel = null;
    }

    /**
     * Ignored unless a session is open for the same reward. The old session is saved because
     * reset() nulls it. Its camera type goes into the finishing fields, and first person is forced
     * again so the confirmed presentation runs in first person until tick() restores the camera.
     */
    public static void confirmed(String reward) {
        if (!active() || !reward().equals(reward)) return;
        var old = session;
        SceneTabletScreen.holdMap(reward);
        reset(false);
        finishingType = old.cameraType;
        finishingPlayer = old.player;
        finishingLevel = old.level;
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
    }

    /**
     * A rejection keeps the session open with a status message, so the player can adjust the
     * points and submit again.
     */
    public static void result(boolean accepted) {
        if (!active()) return;
        session.pending = false;
        if (accepted) {
            confirmed(reward());
        } else {
            session.status = Component.translatable("screen.zalvinex.target_rejected");
            session.revision++;
        }
    }

    public static void tick() {
        if (!active()) {
            var mc = Minecraft.getInstance();
            // With no session, the finishing camera is restored once the player or level changes,
            // or once the presentation is no longer busy in its "confirmed" stage.
            if (finishingType != null
                    && (mc.player != finishingPlayer || mc.level != finishingLevel
                    || !StreakPresentation.currentStage().equals("confirmed")
                    || !StreakPresentation.busy())) {
                restoreFinishingCamera();
            }
            return;
        }
        var mc = Minecraft.getInstance();
        var s = session;
        // A changed player or level, death, spectator mode or an interrupting effect closes the
        // session without a cancel packet.
        if (mc.player != s.player || mc.level != s.level
                || !s.player.isAlive() || s.player.isSpectator() || MgbEffects.interruptingControl()) {
            reset(false);
            return;
        }
        if (mc.screen != null) {
            // Any screen opening closes targeting. A cancel is sent only when no request is
            // pending, because a pending one is still waiting for the server's result.
            reset(!s.pending);
            return;
        }
        // While paused, age, contactAge and the pending timeout all stand still.
        if (mc.isPaused()) return;
        s.age++;
        // Compares by reference: a new contact array from the server restarts contactAge, and
        // paint() hides contacts once they are more than 40 ticks old.
        if (s.contacts != TacticalClient.mapContacts) {
            s.contacts = TacticalClient.mapContacts;
            s.contactAge = 0;
        } else {
            s.contactAge++;
        }
        // A request with no answer after 200 ticks is dropped with a timeout message, and input is
        // unlocked again.
        if (s.pending && ++s.pendingTicks > 200) {
            s.pending = false;
            s.status = Component.translatable("screen.zalvinex.target_timeout");
            s.revision++;
        }
        // Drains queued hotbar presses so the selected slot cannot change while the tablet is up.
        for (var key : mc.options.keyHotbarSlots) while (key.consumeClick()) ;
        // Drains inventory, drop, swap, perspective and every killstreak binding so none of them
        // fires during targeting.
        for (var key : new KeyMapping[]{
                mc.options.keyInventory, mc.options.keyDrop, mc.options.keySwapOffhand,
                mc.options.keyTogglePerspective, KillstreakKeyMappings.OPEN_TERMINAL,
                KillstreakKeyMappings.USE_SLOT_1, KillstreakKeyMappings.USE_SLOT_2,
                KillstreakKeyMappings.USE_SLOT_3, KillstreakKeyMappings.BONUS,
                KillstreakKeyMappings.MGB, KillstreakKeyMappings.BOOST
        }) {
            while (key.consumeClick());
        }
    }

    /**
     * Called every frame to refresh the hover position, and the panning that depends on it.
     */
    public static void frame() {
        if (active()) session.pointer();
    }

    public static void surface(ImportedCastModel model) {
        // Only the named tablet-screen surface of the model is projected for hit-testing.
        if (active()) session.project(model.surface("m/offhand_vm_tablet_image_ui"));
    }

    public static void paint(NativeImage image) {
        if (active()) session.paint(new TabletCanvas(image));
    }

    /**
     * Consumes every mouse button while active. Releasing the middle button ends a pan. Presses
     * count only after 12 ticks, while nothing is pending, and when the cursor is on the tablet.
     */
    public static boolean mouseButton(int button, int action) {
        if (!active()) return false;
        var s = session;
        s.pointer();
        if (action == GLFW.GLFW_RELEASE) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) s.panning = false;
            return true;
        }
        if (action == GLFW.GLFW_PRESS && s.age >= 12 && !s.pending && s.hover != null) {
            s.click(button);
            return true;
        }
        return true;
    }

    /**
     * Zooms around the cursor, and only when the cursor is inside the map box.
     */
    public static boolean scroll(double delta) {
        if (!active()) return false;
        var s = session;
        s.pointer();
        if (s.hover != null && s.map.contains(s.hover.x, s.hover.y) && !s.pending) {
            s.zoom(delta, s.hover.x, s.hover.y);
            s.revision++;
        }
        return true;
    }

    /**
     * Returns false for other windows, for an open screen, and for the screenshot and fullscreen
     * keys so those still work. Every other key is consumed, and keys are ignored on release or
     * while a request is pending.
     */
    public static boolean keyboard(long window, int key, int scan, int action, int modifiers) {
        if (!active()) return false;
        var mc = Minecraft.getInstance();
        if (window != mc.getWindow().getWindow() || mc.screen != null) return false;
        if (mc.options.keyScreenshot.matches(key, scan) || mc.options.keyFullscreen.matches(key, scan))
            return false;
        if (action == GLFW.GLFW_RELEASE || session.pending) return true;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            reset(true);
            return true;
        }
        // Q turns 15 degrees left and E 15 degrees right; rotate() ignores this for
        // non-directional rewards.
        if (key == GLFW.GLFW_KEY_Q || key == GLFW.GLFW_KEY_E) {
            session.rotate(key == GLFW.GLFW_KEY_Q ? -15 : 15);
        }
        // Resets zoom and pan like the HOME button, but without a click sound.
        if (key == GLFW.GLFW_KEY_SPACE) {
            session.zoom = 1;
            session.panZ = session.panX = 0;
            session.revision++;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) session.submit();
        if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) session.undo();
        return true;
    }

    /**
     * A position in tablet pixels, on the SceneTabletScreen.WIDTH by HEIGHT canvas.
     */
    private record Point(double x, double y) {
    }

    /**
     * x and y are screen fractions from 0 to 1 with y pointing down; reciprocalW and the texture u
     * and v allow perspective-correct interpolation in hit().
     */
    private record Projected(double x, double y, double reciprocalW, double u, double v) {
    }

    private static final class Session {
        final TacticalMapPayload data;
        final LocalPlayer player;
        final ClientLevel level;
        final CameraType cameraType;
        final int[] terrain;
        /**
         * Each entry is a {blockX, blockZ} pair, and headings holds the yaw for the same index.
         */
        final List<int[]> selected = new ArrayList<>();
        final List<Float> headings = new ArrayList<>();
        final List<TabletCanvas.Box> slots = new ArrayList<>();
        final TabletCanvas.Box map, panel, launch, cancel, undo, minus, plus, home, left, right;
        /**
         * activeSlot is the slot the next map click writes; it equals selected.size() when that
         * click should append.
         */
        int age, activeSlot, pendingTicks, contactAge;
        long revision;
        double zoom = 1, panX, panZ;
        float heading;
        boolean pending, panning, centered;
        /**
         * drag is the pointer position from the previous pointer() call; pan deltas are measured
         * from it.
         */
        Point hover, drag;
        List<Projected> projected = List.of();
        long projectedAt;
        /**
         * Holds the contact array seen last, compared by reference in tick().
         */
        int[] contacts;
        Component status = Component.empty();

        Session(TacticalMapPayload data, Minecraft mc) {
            this.data = data;
            player = mc.player;
            level = mc.level;
            cameraType = mc.options.getCameraType();
            heading = player.getYRot();
            // Takes the map and info-panel boxes from the native layout when they exist, otherwise
            // fixed fallbacks. 54 pixels come off their bottoms to leave room for the status line
            // and the buttons along the bottom edge.
            int w = SceneTabletScreen.WIDTH, h = SceneTabletScreen.HEIGHT;
            var nm = NativeSceneUi.bounds("LocationSelectorTablet", "Map", w, h);
            var np = NativeSceneUi.bounds("LocationSelectorTablet", "AccentInfo", w, h);
            map = nm == null ? new TabletCanvas.Box(190, 28, w - 200, h - 83)
                    : new TabletCanvas.Box(Math.round(nm.x()), Math.round(nm.y()), Math.round(nm.w()), Math.round(nm.h()) - 54);
            panel = np == null ? new TabletCanvas.Box(10, 28, 174, h - 83)
                    : new TabletCanvas.Box(Math.round(np.x()), Math.round(np.y()), Math.round(np.w()) - 5, Math.round(np.h()) - 54);
            cancel = new TabletCanvas.Box(10, h - 30, 74, 24);
            undo = new TabletCanvas.Box(90, h - 30, 74, 24);
            launch = new TabletCanvas.Box(w - 130, h - 30, 120, 24);
            minus = new TabletCanvas.Box(map.x + map.w - 61, map.y + 5, 24, 24);
            plus = new TabletCanvas.Box(map.x + map.w - 31, map.y + 5, 24, 24);
            home = new TabletCanvas.Box(map.x + 5, map.y + 5, 52, 24);
            left = new TabletCanvas.Box(panel.x, panel.y + panel.h - 29, 28, 24);
            right = new TabletCanvas.Box(panel.x + panel.w - 28, panel.y + panel.h - 29, 28, 24);
            // One slot box per required point, stacked 45 pixels apart from 115 below the panel
            // top.
            for (int i = 0; i < required(); i++) {
                slots.add(new TabletCanvas.Box(panel.x + 2, panel.y + 115 + i * 45, panel.w - 4, 39));
            }
            // Pre-shades the terrain once. Each cell is compared with the cell one row up (toward
            // -Z; row 0 compares with itself), using shade 1 + diff * 0.075 clamped to 0.62–1.32.
            // For example, a cell 2 blocks higher scales each channel by 1.15. Cells with no
            // colour or no height get a dark checkerboard of 4 by 4 cells.
            terrain = new int[data.colors().length];
            for (int z = 0; z < data.width(); z++) for (int x = 0; x < data.width(); x++) {
                int i = z * data.width() + x, c = data.colors()[i], prev = data.heights()[Math.max(0, z - 1) * data.width() + x];
                if (c != 0 && data.heights()[i] != Integer.MIN_VALUE) {
                    double shade = prev == Integer.MIN_VALUE ? 1 : Mth.clamp(1 + (data.heights()[i] - prev) * 0.075, 0.62, 1.32);
                    c = Mth.clamp((int) ((c >> 16 & 255) * shade), 0, 255) << 16 | Mth.clamp((int) ((c >> 8 & 255) * shade), 0, 255) << 8
                            | Mth.clamp((int) ((c & 255) * shade), 0, 255);
                } else {
                    c = (x / 4 + z / 4) % 2 == 0 ? 0x26322D : 0x1A2420;
                }
                terrain[i] = 0xFF000000 | c;
            }
        }

        /**
         * "sae" needs three points; every other reward needs one.
         */
        int required() {
            return data.reward().equals("sae") ? 3 : 1;
        }

        boolean cluster() {
            return data.reward().equals("sae");
        }

        boolean point() {
            return data.reward().equals("vtol_jet");
        }

        boolean directional() {
            return !cluster() && !point();
        }

        /**
         * Pixels per block. At zoom 1 the shorter map side spans 133 blocks, so a 300-pixel side
         * gives about 2.26.
         */
        double scale() {
            return Math.min(map.w, map.h) * zoom / 133.0;
        }

        double cx() {
            return map.x + map.w / 2.0;
        }

        double cy() {
            return map.y + map.h / 2.0;
        }

        /**
         * sx and sz map world coordinates to tablet pixels; wx and wz invert them, each rounded to
         * a whole number.
         */
        int sx(double x) {
            return (int) Math.round(cx() + (x - data.originX() - panX) * scale());
        }

        int sz(double z) {
            return (int) Math.round(cy() + (z - data.originZ() - panZ) * scale());
        }

        int wx(double x) {
            return (int) Math.round(data.originX() + panX + (x - cx()) / scale());
        }

        int wz(double y) {
            return (int) Math.round(data.originZ() + panZ + (y - cy()) / scale());
        }

        /**
         * Maps a block within 66 blocks of the origin onto the width-by-width grid. With width
         * 133, an offset of -66 gives column 0 and +66 gives column 132; anything outside the grid
         * gives -1.
         */
        int index(int x, int z) {
            int ix = (int) Math.round((x - data.originX() + 66) * (data.width() - 1) / 132.0);
            int iz = (int) Math.round((z - data.originZ() + 66) * (data.width() - 1) / 132.0);
            return ix < 0 || iz < 0 || ix >= data.width() || iz >= data.width() ? -1 : iz * data.width() + ix;
        }

        /**
         * True inside the map but not over the zoom or HOME buttons drawn on top of it.
         */
        boolean mapInput(Point p) {
            return map.contains(p.x, p.y) && !minus.contains(p.x, p.y) && !plus.contains(p.x, p.y)
                    && !home.contains(p.x, p.y);
        }

        /**
         * Projects the surface through the current projection and model-view matrices. If any
         * vertex is behind the camera or not finite, the whole list is emptied so hit() finds
         * nothing.
         */
        void project(List<ImportedCastModel.SurfaceVertex> vertices) {
            var points = new ArrayList<Projected>();
            var projection = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            for (var v : vertices) {
                var p = projection.transform(new Vector4f(v.x(), v.y(), v.z(), 1));
                if (!Float.isFinite(p.w) || p.w <= 0.001f) {
                    projected = List.of();
                    return;
                }
                // Converts clip space to 0–1 screen fractions and flips y, because window
                // coordinates grow downward.
                points.add(new Projected(p.x / p.w * 0.5 + 0.5, 0.5 - p.y / p.w * 0.5, 1.0 / p.w, v.u(), v.v()));
            }
            projected = points;
            projectedAt = System.nanoTime();
            // Runs once, after the 12-tick startup: it moves the OS cursor to the average of the
            // projected vertices, so the pointer starts on the tablet.
            if (centered || age < 12 || points.isEmpty()) return;
            double x = 0, y = 0;
            for (var p : points) {
                x += p.x;
                y += p.y;
            }
            var mc = Minecraft.getInstance();
            GLFW.glfwSetCursorPos(mc.getWindow().getWindow(),
                    x / points.size() * mc.getWindow().getScreenWidth(),
                    y / points.size() * mc.getWindow().getScreenHeight());
            centered = true;
        }

        Point hit() {
            // A projection older than 250 ms is treated as gone, for example when the surface was
            // not drawn recently.
            if (System.nanoTime() - projectedAt > 250_000_000L) return null;
            var mc = Minecraft.getInstance();
            double x = mc.mouseHandler.xpos() / mc.getWindow().getScreenWidth(),
                    y = mc.mouseHandler.ypos() / mc.getWindow().getScreenHeight();
            // Treats the vertices as triangles in groups of three and returns the first one
            // containing the cursor.
            for (int i = 0; i + 2 < projected.size(); i += 3) {
                var a = projected.get(i);
                var b = projected.get(i + 1);
                var c = projected.get(i + 2);
                // Barycentric weights of the cursor in screen space; near-zero determinants mark
                // degenerate triangles, which are skipped.
                double det = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
                if (Math.abs(det) < 1e-9) continue;
                double ba = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / det;
                double bb = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / det;
                double bc = 1 - ba - bb;
                if (ba < 0 || bb < 0 || bc < 0) continue;
                // Perspective-correct UV: u/w, v/w and 1/w are interpolated, then divided back,
                // before scaling to tablet pixels.
                double w = ba * a.reciprocalW + bb * b.reciprocalW + bc * c.reciprocalW;
                double u = (ba * a.u * a.reciprocalW + bb * b.u * b.reciprocalW + bc * c.u * c.reciprocalW) / w;
                double v = (ba * a.v * a.reciprocalW + bb * b.v * b.reciprocalW + bc * c.v * c.reciprocalW) / w;
                if (u >= 0 && v >= 0 && u < 1 && v < 1) {
                    return new Point(
                            u * SceneTabletScreen.WIDTH,
                            v * SceneTabletScreen.HEIGHT
                    );
                }
            }
            return null;
        }

        void pointer() {
            var next = hit();
            // While panning, moves the pan against the pointer delta converted to blocks, so the
            // map follows the cursor. drag is then reset to the new point, so each call only
            // applies the movement since the last one.
            if (panning && drag != null && next != null && !pending) {
                panX -= (next.x - drag.x) / scale();
                panZ -= (next.y - drag.y) / scale();
                clampPan();
                revision++;
            }
            hover = drag = next;
        }

        void paint(TabletCanvas c) {
            int w = SceneTabletScreen.WIDTH, h = SceneTabletScreen.HEIGHT;
            c.fill(new TabletCanvas.Box(0, 0, w, h), 0xFF111B16);
            c.image(NativeSceneUi.pixels("overlay_tablet_killstreak_background"),
                    new NativeSceneUi.Rect(0, 0, w, h), .4f, 0, 1, 0xFFFFFFFF);
            c.text(Component.translatable("streak.zalvinex." + data.reward()),
                    new TabletCanvas.Box(12, 3, w - 130, 23), 22, GREEN, 1, false);
            c.text(selected.size() + "/" + required() + "  ×" + String.format(Locale.ROOT, "%.1f", zoom),
                    new TabletCanvas.Box(w - 115, 3, 103, 23), 18, GREEN, 1, true);

            c.clip(map);
            c.fill(map, 0xFF202B23);
            // Samples the pre-shaded terrain at each map pixel's centre, nearest-cell; pixels
            // outside the grid keep the background fill.
            for (int y = map.y; y < map.y + map.h; y++) for (int x = map.x; x < map.x + map.w; x++) {
                int i = index(wx(x + .5), wz(y + .5));
                if (i >= 0) c.pixel(x, y, terrain[i]);
            }
            // Grid lines every 16 blocks, from 64 blocks on one side of the origin to 64 on the
            // other.
            for (int d = -64; d <= 64; d += 16) {
                c.line(sx(data.originX() + d), map.y, sx(data.originX() + d), map.y + map.h, 0x284E6658);
                c.line(map.x, sz(data.originZ() + d), map.x + map.w, sz(data.originZ() + d), 0x284E6658);
            }
            // A sweep line crosses the map once every 100 ticks.
            int sweep = map.x + age % 100 * map.w / 100;
            c.line(sweep, map.y, sweep, map.y + map.h, 0x4868DF9B);
            // Contacts show only when they belong to this reward and arrived within the last 40
            // ticks. Each group of five ints holds x in tenths of a block at i, z in tenths at
            // i+2, a yaw at i+3, and 1 at i+4 for an enemy.
            if (data.reward().equals(TacticalClient.mapReward) && contactAge <= 40) {
                var contacts = TacticalClient.mapContacts;
                for (int i = 0; i + 4 < contacts.length; i += 5) {
                    c.arrow(sx(contacts[i] / 10.0), sz(contacts[i + 2] / 10.0), contacts[i + 3], 7,
                            contacts[i + 4] == 1 ? ENEMY : ALLY);
                }
            }
            c.arrow(sx(player.getX()), sz(player.getZ()), player.getYRot(), 9, GREEN);
            for (int i = 0; i < selected.size(); i++) {
                var p = selected.get(i);
                target(c, sx(p[0]), sz(p[1]), headings.get(i), i == activeSlot ? ORANGE : GREEN);
                c.text("0" + (i + 1), new TabletCanvas.Box(sx(p[0]) + 10, sz(p[1]) - 22, 32, 21),
                        18, ORANGE, 1, false);
            }
            // Previews a marker with the current heading under the cursor.
            if (hover != null && mapInput(hover) && !pending) {
                target(c, (int) hover.x, (int) hover.y, heading, WHITE);
            }
            c.unclip();
            c.outline(map, 0xFF586858);

            c.clip(new TabletCanvas.Box(0, 0, w, h - 54));
            // Bootup animation layers are clipped above the bottom strip. A sprite frame advances
            // 32 steps per 20 ticks over 20 frames; for example, age 10 gives frame 16.
            for (var layer : NativeSceneUi.layers("LocationSelectorTablet", "bootup",
                    age * 50, w, h, false)) {
                c.image(NativeSceneUi.pixels(layer.image()), layer.rect(), layer.alpha(),
                        layer.rotation(), layer.scale(), layer.sprite()
                                ? Math.floorMod((int) (age / 20f * 32), 20) : -1);
            }
            c.unclip();
            c.image(SceneTabletScreen.icon(data.reward()),
                    new NativeSceneUi.Rect(panel.x + (panel.w - 68) / 2f, panel.y + 5, 68, 68),
                    .85f, 0, 1, 0xFFFFFFFF);
            c.text(Component.translatable("screen.zalvinex.tablet.targets"),
                    new TabletCanvas.Box(panel.x + 2, panel.y + 83, panel.w - 4, 22),
                    19, GREEN, 1, true);
            // Filled slots turn green, and the active slot is outlined in orange.
            for (int i = 0; i < slots.size(); i++) {
                var b = slots.get(i);
                boolean ready = i < selected.size();
                c.fill(b, ready ? 0xFF314A2B : 0xFF202B25);
                c.outline(b, i == activeSlot ? ORANGE : ready ? GREEN : 0xFF526351);
                c.text(Component.translatable("screen.zalvinex.tablet.slot",
                                i + 1, Component.translatable("screen.zalvinex.tablet."
                                        + (ready ? "ready" : "select"))),
                        new TabletCanvas.Box(b.x + 6, b.y + 5, b.w - 12, 28),
                        21, ready ? GREEN : WHITE, 1, true);
            }
            int ly = panel.y + 260;
            String[] labels = {"enemy", "ally", "self"};
            int[] colors = {ENEMY, ALLY, GREEN};
            for (int i = 0; i < 3; i++) {
                c.arrow(panel.x + 9, ly + i * 27 + 10, 180, 6, colors[i]);
                c.text(Component.translatable("screen.zalvinex.tablet." + labels[i]),
                        new TabletCanvas.Box(panel.x + 23, ly + i * 27, panel.w - 25, 23),
                        18, colors[i], 1, false);
            }

            if (cluster()) {
                c.text(Component.translatable("screen.zalvinex.cluster_area"),
                        new TabletCanvas.Box(left.x, left.y, panel.w, 24), 17, GREEN, 1, true);
            } else if (point()) {
                c.text(Component.translatable("screen.zalvinex.tablet.point_target"),
                        new TabletCanvas.Box(left.x, left.y, panel.w, 24), 17, GREEN, 1, true);
            } else {
                button(c, left, "‹", true);
                button(c, right, "›", true);
                // Shows the heading plus 180, wrapped to 0–359; for example, heading -90 reads
                // 90°.
                c.text(Math.floorMod(Math.round(heading) + 180, 360) + "°",
                        new TabletCanvas.Box(left.x + 32, left.y, panel.w - 64, 24), 18, GREEN, 1, true);
            }
            // These enable rules match the 1 to 6 clamp in zoom().
            button(c, minus, "−", zoom > 1);
            button(c, plus, "+", zoom < 6);
            button(c, home, "HOME", true);
            // The readout shows the block under the cursor, or the origin when the cursor is off
            // the map; "--" marks a cell with no height.
            int bx = hover != null && mapInput(hover) ? wx(hover.x) : data.originX();
            int bz = hover != null && mapInput(hover) ? wz(hover.y) : data.originZ();
            int ix = index(bx, bz);
            String altitude = ix < 0 || data.heights()[ix] == Integer.MIN_VALUE
                    ? "--" : Integer.toString(data.heights()[ix]);
            c.fill(new TabletCanvas.Box(map.x, map.y + map.h - 24, map.w, 24), 0xE00D1612);
            c.text("X " + bx + "  Y " + altitude + "  Z " + bz + "   N ↑",
                    new TabletCanvas.Box(map.x + 6, map.y + map.h - 24, map.w - 12, 24),
                    18, WHITE, 1, false);

            // Status priority: sending while pending, then any set status, then a navigation hint
            // for the reward type.
            var line = pending ? Component.translatable("screen.zalvinex.target_sending")
                    : status.getString().isEmpty()
                    ? Component.translatable("screen.zalvinex.tablet."
                    + (point() ? "point_navigation" : "surface_navigation")) : status;
            c.text(line, new TabletCanvas.Box(12, h - 54, w - 24, 21),
                    16, pending ? GREEN : WHITE, 1, true);
            button(c, cancel, "tablet.cancel", !pending);
            button(c, undo, "tablet.undo", !selected.isEmpty() && !pending);
            button(c, launch, pending ? "tablet.sending" : "tablet.deploy",
                    selected.size() == required() && !pending);
            if (hover != null) {
                int x = (int) hover.x, y = (int) hover.y;
                c.line(x - 8, y, x - 3, y, WHITE);
                c.line(x + 3, y, x + 8, y, WHITE);
                c.line(x, y - 8, x, y - 3, WHITE);
                c.line(x, y + 3, x, y + 8, WHITE);
                c.ring(x, y, 2, WHITE);
            }
        }

        void button(TabletCanvas c, TabletCanvas.Box box, String text, boolean enabled) {
            // Every button is drawn disabled while a request is pending. Labels that begin with
            // "tablet." are translation keys; any other label is literal text.
            enabled &= !pending;
            boolean over = enabled && hover != null && box.contains(hover.x, hover.y);
            c.fill(box, over ? 0xFF3D5434 : enabled ? 0xFF28362B : 0xFF17201B);
            c.outline(box, enabled ? GREEN : 0xFF445146);
            var label = text.startsWith("tablet.")
                    ? Component.translatable("screen.zalvinex." + text)
                    : Component.literal(text);
            c.text(label, new TabletCanvas.Box(box.x + 3, box.y + 2, box.w - 6, box.h - 4),
                    18, enabled ? GREEN : 0xFF67756B, 1, true);
        }

        /**
         * Point rewards get a small ring. "stealth_bomber" gets a row of arrows along the heading,
         * every 15 pixels over twice the map height. Other rewards get a ring whose radius for
         * "sae" is 16.5 blocks scaled (at least 8 pixels; about 37 at scale 2.26) and 15 pixels
         * otherwise.
         */
        void target(TabletCanvas c, int x, int y, float yaw, int color) {
            if (point()) {
                c.ring(x, y, 7, color);
            } else if (data.reward().equals("stealth_bomber")) {
                double a = Math.toRadians(yaw), dx = -Math.sin(a), dz = Math.cos(a);
                for (int n = -map.h; n <= map.h; n += 15) {
                    c.arrow(x + (int) (dx * n), y + (int) (dz * n), yaw, 4, 0x958BDC9B);
                }
                c.outline(new TabletCanvas.Box(x - 6, y - 6, 13, 13), color);
            } else {
                c.ring(x, y, cluster() ? Math.max(8, (int) Math.round(16.5 * scale())) : 15, color);
            }
            c.line(x - 5, y, x + 5, y, color);
            c.line(x, y - 5, x, y + 5, color);
        }

        void touch() {
            revision++;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(StreakSounds.TABLET_SELECT.get(), 1));
        }

        /**
         * Middle button starts a pan and right button on the map undoes. Left clicks are checked
         * in order: cancel, undo, launch, zoom, HOME, rotate, slots, then the map.
         */
        void click(int button) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE && mapInput(hover)) {
                panning = true;
                drag = hover;
                return;
            }
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && map.contains(hover.x, hover.y)) {
                undo();
                touch();
                return;
            }
            if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
            double x = hover.x, y = hover.y;
            if (cancel.contains(x, y)) {
                reset(true);
                return;
            }
            if (undo.contains(x, y)) {
                undo();
                touch();
                return;
            }
            if (launch.contains(x, y)) {
                touch();
                submit();
                return;
            }
            if (minus.contains(x, y) || plus.contains(x, y)) {
                zoom(minus.contains(x, y) ? -1 : 1, cx(), cy());
                touch();
                return;
            }
            if (home.contains(x, y)) {
                zoom = 1;
                panX = panZ = 0;
                touch();
                return;
            }
            if (directional() && (left.contains(x, y) || right.contains(x, y))) {
                rotate(left.contains(x, y) ? -15 : 15);
                touch();
                return;
            }
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).contains(x, y)) {
                    // A slot can be picked only if it is already filled or is the next empty one.
                    if (i > selected.size()) return;
                    activeSlot = i;
                    if (i < headings.size()) heading = headings.get(i);
                    touch();
                    return;
                }
            }
            if (mapInput(hover)) {
                int bx = wx(x), bz = wz(y), i = index(bx, bz);
                // Rejects cells outside the grid or without colour or height data.
                if (i < 0 || data.colors()[i] == 0 || data.heights()[i] == Integer.MIN_VALUE) {
                    status = Component.translatable("screen.zalvinex.target_unavailable");
                    revision++;
                    return;
                }
                // Overwrites the active slot if it is filled, otherwise appends and makes the new
                // point active.
                if (activeSlot < selected.size()) {
                    selected.set(activeSlot, new int[]{bx, bz});
                    headings.set(activeSlot, heading);
                } else {
                    selected.add(new int[]{bx, bz});
                    headings.add(heading);
                    activeSlot = selected.size() - 1;
                }
                // While more points are needed, the next empty slot becomes active; for example,
                // "sae" with 2 points moves activeSlot to 2.
                if (selected.size() < required()) activeSlot = selected.size();
                status = Component.empty();
                touch();
            }
        }

        void rotate(float degrees) {
            if (!directional()) return;
            // Mth.wrapDegrees keeps the heading in -180 to 180; a slot that is already placed
            // takes the new heading at once.
            heading = Mth.wrapDegrees(heading + degrees);
            if (activeSlot < headings.size()) headings.set(activeSlot, heading);
            revision++;
        }

        /**
         * Always removes the last point, not the active one. For example, "sae" with 3 points goes
         * to 2, and activeSlot becomes min(2, 2) = 2.
         */
        void undo() {
            if (!selected.isEmpty()) {
                selected.remove(selected.size() - 1);
                headings.remove(headings.size() - 1);
                activeSlot = Math.min(selected.size(), required() - 1);
                if (!headings.isEmpty()) {
                    heading = headings.get(Math.min(activeSlot, headings.size() - 1));
                }
            }
            status = Component.empty();
            revision++;
        }

        void submit() {
            // Sends only once the exact number of points is set, after the 12-tick startup, and
            // with nothing already pending. Points are flattened into x,z pairs.
            if (pending || selected.size() != required() || age < 12) return;
            int[] points = new int[selected.size() * 2];
            float[] angles = new float[headings.size()];
            for (int i = 0; i < selected.size(); i++) {
                points[i * 2] = selected.get(i)[0];
                points[i * 2 + 1] = selected.get(i)[1];
                angles[i] = headings.get(i);
            }
            pending = true;
            pendingTicks = 0;
            panning = false;
            revision++;
            PacketDistributor.sendToServer(new TacticalTargetPayload(points, angles, false));
        }

        void clampPan() {
            // Pan limit per axis is 66.5 blocks minus half the visible span, never below 0. On a
            // 300-pixel side at zoom 1 the limit is 0; at zoom 2 it is 33.25.
            double extent = 64.5 + 2;
            panX = Mth.clamp(panX, -Math.max(0, extent - map.w / (2 * scale())),
                    Math.max(0, extent - map.w / (2 * scale())));
            panZ = Mth.clamp(panZ, -Math.max(0, extent - map.h / (2 * scale())),
                    Math.max(0, extent - map.h / (2 * scale())));
        }

        /**
         * Records the block under (x, y), changes zoom by a factor of 1.25 per step clamped to
         * 1–6, then solves the pan so that block stays under (x, y), before clamping.
         */
        void zoom(double amount, double x, double y) {
            double bx = data.originX() + panX + (x - cx()) / scale();
            double bz = data.originZ() + panZ + (y - cy()) / scale();
            zoom = Mth.clamp(zoom * Math.pow(1.25, amount), 1, 6);
            panX = bx - data.originX() - (x - cx()) / scale();
            panZ = bz - data.originZ() - (y - cy()) / scale();
            clampPan();
        }
    }
}
