/*
 * Draws the heads-up overlay for remote-controlled killstreak units (bomb drone, cruise missile,
 * Wheelson, precision airstrike, chopper gunner and gunship) from texture-atlas regions listed in
 * a JSON asset. load() reads that asset once, lazily, into static maps of layers, profiles,
 * required layer sets and cockpit materials. available() checks that every required layer for a
 * mode's profile loaded, and render() returns false otherwise so the caller can keep its own
 * layout. Each frame, render() updates per-unit health and fuel baselines held in static fields,
 * then wraps all drawing in StateGuard so GL blend state and shader colour are restored. It draws
 * damage overlays, then hands off to one per-mode method, which places sprites through draw() and
 * text through text().
 */
package net.zalvinex.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.ResearchCombat;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Holds only static state and helpers, so the private constructor blocks instantiation.
 */
public final class NativeRemoteHud {
    private NativeRemoteHud() {}

    /**
     * width and height are the whole texture's pixel size; x, y, w and h are the region inside it,
     * taken from the JSON bounds.
     */
    private record Sprite(ResourceLocation texture, int width, int height, int x, int y, int w, int h) {}
    /**
     * label is an action suffix that label() turns into the translation key
     * hud.zalvinex.native_action_<label>.
     */
    private record Button(KeyMapping key, String label) {}

    /**
     * Layer name to sprite; only entries whose region fits their texture and whose texture
     * resource exists end up here.
     */
    private static final Map<String, Sprite> layers = new HashMap<>();
    /**
     * Profile name to the layer names that sprite() may return while that profile is active.
     */
    private static final Map<String, Set<String>> profiles = new HashMap<>();
    /**
     * Profile name to the layers that must all be present in layers for available() to report
     * true.
     */
    private static final Map<String, Set<String>> required = new HashMap<>();
    private static final Map<String, String> cockpit = new HashMap<>();
    /**
     * Packed ARGB colours; draw() uses only their RGB bytes and takes opacity from its separate
     * alpha argument.
     */
    private static final int WHITE = 0xFFECF0E9, RED = 0xFFF07363, AMBER = 0xFFE1BB75;
    private static boolean loaded;
    /**
     * lastId is the entity id that the baselines belong to, with -1 before any unit has been
     * shown; initialFuel never drops below 1, so divisions by it cannot be by zero.
     */
    private static int lastId = -1, lastHealth = 100, initialFuel = 1;
    /**
     * Game time of the most recent health drop; Long.MIN_VALUE means none, which damage() treats
     * as an age of 100 ticks so no flash shows.
     */
    private static long damagedAt = Long.MIN_VALUE;

    /**
     * Clears only the per-unit baselines (and those of the two other renderers); the loaded assets
     * stay cached.
     */
    public static void reset() {
        lastId = -1;
        lastHealth = 100;
        initialFuel = 1;
        damagedAt = Long.MIN_VALUE;
        AircraftHudRenderer.reset();
        NativeChopperScreens.reset();
    }

    /**
     * Empties every asset map and clears loaded, so the next available(), screenTexture() or
     * cockpitMaterials() call reads the JSON again.
     */
    public static void reload() { loaded = false; layers.clear(); profiles.clear(); required.clear(); cockpit.clear(); reset(); }

    /**
     * loaded is set before reading, so a failed read is not retried until reload(); any maps
     * filled before the failure keep their entries.
     */
    private static void load() {
        if (loaded) return;
        loaded = true;
        var mc = Minecraft.getInstance();
        // Try-with-resources closes the reader on success and on any parse failure.
        try (var reader = mc.getResourceManager().getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/remote-hud-assets.json")).openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var entry : root.getAsJsonObject("layers").entrySet()) {
                var data = entry.getValue().getAsJsonObject();
                var bounds = data.getAsJsonArray("bounds");
                // An explicit "texture" id wins; otherwise the path is built from "name" under
                // textures/gui/mwii with a .png suffix.
                var texture = data.has("texture") ? ResourceLocation.parse(data.get("texture").getAsString()) : ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/gui/mwii/" + data.get("name").getAsString() + ".png");
                int tw = data.get("width").getAsInt(), th = data.get("height").getAsInt();
                int x = bounds.get(0).getAsInt(), y = bounds.get(1).getAsInt();
                // Bounds are [x0, y0, x1, y1] with exclusive ends, so [10, 20, 74, 52] gives a 64
                // by 32 region whose top-left is (10, 20).
                int width = bounds.get(2).getAsInt() - x, height = bounds.get(3).getAsInt() - y;
                // A layer that fails this check is dropped without a log entry, which can leave
                // available() false for any profile that requires it.
                if (tw > 0 && th > 0 && x >= 0 && y >= 0 && width > 0 && height > 0 && x + width <= tw && y + height <= th && mc.getResourceManager().getResource(texture).isPresent())
                    layers.put(entry.getKey(), new Sprite(texture, tw, th, x, y, width, height));
            }
            for (var entry : root.getAsJsonObject("profiles").entrySet()) {
                Set<String> names = new HashSet<>();
                // Names are kept in a set, so a name listed twice counts once.
                for (var name : entry.getValue().getAsJsonArray()) names.add(name.getAsString());
                profiles.put(entry.getKey(), names);
            }
            if (root.has("required")) {
                for (var entry : root.getAsJsonObject("required").entrySet()) {
                    Set<String> names = new HashSet<>();
                    for (var name : entry.getValue().getAsJsonArray()) names.add(name.getAsString());
                    required.put(entry.getKey(), names);
                }
            } else required.putAll(profiles);
            if (root.has("cockpitMaterials")) {
                for (var entry : root.getAsJsonObject("cockpitMaterials").entrySet()) cockpit.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Native remote HUD unavailable; using the existing layout", failure);
        }
    }

    /**
     * Calls load() each time, which returns at once after the first read; a missing or empty
     * required set makes the mode unavailable.
     */
    private static boolean available(String mode) { load(); var main = required.get(profile(mode)); return main != null && !main.isEmpty() && layers.keySet().containsAll(main); }
    /**
     * Always uses the current mode's profile rather than a passed mode; a name outside that
     * profile, or one that never loaded, yields null, which full() and draw() skip.
     */
    private static Sprite sprite(String name) { return profiles.getOrDefault(profile(TacticalClient.state.mode()), Set.of()).contains(name) ? layers.get(name) : null; }
    /**
     * Precision mode shares the Wheelson profile for both lookups and requirements.
     */
    private static String profile(String mode) { return mode.equals("precision") ? "wheelson" : mode; }

    /**
     * NativeSceneUi's texture takes priority; the fallback only hands out layers listed in the
     * chopper_screens profile.
     */
    static ResourceLocation screenTexture(String name) {
        var original = NativeSceneUi.texture(name);
        if (original != null) return original;
        load();
        var sprite = profiles.getOrDefault("chopper_screens", Set.of()).contains(name) ? layers.get(name) : null;
        return sprite == null ? null : sprite.texture;
    }

    /**
     * Returns an immutable copy, so callers cannot change the cached map.
     */
    static Map<String, String> cockpitMaterials() { load(); return Map.copyOf(cockpit); }

    /**
     * Returns true once it has drawn; false when assets are unavailable, no level is loaded, or
     * the mode has no case below.
     */
    public static boolean render(GuiGraphics graphics) {
        var mode = TacticalClient.state.mode();
        if (!available(mode)) return false;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // A new unit id resets the baselines, so a drop relative to the previous unit's health
        // does not start a flash and the fuel gauge measures from this unit's current fuel.
        if (lastId != TacticalClient.state.entityId()) {
            lastId = TacticalClient.state.entityId(); lastHealth = TacticalClient.state.health(); initialFuel = Math.max(1, TacticalClient.fuel()); damagedAt = Long.MIN_VALUE;
        }
        // Only a decrease since the previous frame stamps damagedAt, because lastHealth is updated
        // every frame right after this comparison.
        if (TacticalClient.state.health() < lastHealth) damagedAt = mc.level.getGameTime();
        lastHealth = TacticalClient.state.health();
        // The guard's close() runs on every exit, including the default branch's return false
        // after damage overlays may already be drawn.
        try (var guard = new StateGuard(graphics)) {
            // Damage overlays are skipped when the aircraft HUD handles this mode.
            if (!AircraftHudRenderer.available(mode)) damage(graphics, profile(mode));
            switch (mode) {
                case "bomb_drone" -> drone(graphics);
                case "cruise" -> cruise(graphics);
                case "wheelson" -> wheelson(graphics);
                case "precision" -> precision(graphics);
                // The scene HUD gets first chance; this class's own layout is drawn only when it
                // reports it did not render.
                case "chopper" -> { if (!SceneNativeHud.render(graphics, mode)) chopper(graphics); }
                case "gunship" -> { if (!SceneNativeHud.render(graphics, mode)) gunship(graphics); }
                default -> { return false; }
            }
            return true;
        }
    }

    /**
     * Takes its layers straight from layers rather than through sprite(), so the profile filter
     * does not apply here; optical and grid are dereferenced before any null check.
     */
    private static void drone(GuiGraphics g) {
        var mc = Minecraft.getInstance();
        int w = g.guiWidth(), h = g.guiHeight();
        var optical = layers.get("ui_bomber_drone_overlay"); var grid = layers.get("overlay_bomb_drone_targeting_squares");
        draw(g, optical, 0, 0, w, h, 0, 0, optical.width, optical.height, WHITE, .35f * effects());
        // Place the targeting grid so its atlas centre sits at the screen centre.
        float scale = Math.min((w * .80f) / grid.w, (h * .64f) / grid.h);
        // cx and cy are the screen position of the grid region's top-left corner and are used only
        // to frame the red outline.
        float cx = w / 2f - (512 - grid.x) * scale, cy = h / 2f - (246 - grid.y) * scale;
        // ox and oy place four corner brackets around the centre; arm is at least 3 px and the
        // stroke is at least 0.6 px, growing 1 px per 1080 GUI pixels of height.
        float ox = w * .0725f, oy = h * .17f, arm = Math.max(3f, h * .014f), th = Math.max(.6f, h / 1080f);
        // For each corner the horizontal and vertical strokes start at the corner point and extend
        // toward the screen centre, both stretched from a fixed small patch of the grid atlas.
        for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
            float px = w / 2f + sx * ox, py = h / 2f + sy * oy;
            draw(g, grid, sx < 0 ? px : px - arm, py, arm, th, 499, 233, 6, 1, WHITE, .9f);
            draw(g, grid, px, sy < 0 ? py : py - arm, th, arm, 499, 233, 1, 6, WHITE, .9f);
        }
        // Fuel under 200 or hull under 35 triggers the alert; when fuel is low the low-battery
        // message is chosen even if the hull is also damaged.
        boolean destroyed = TacticalClient.fuel() < 200 || TacticalClient.state.health() < 35;
        if (destroyed) {
            var frame = layers.get("overlay_bomb_drone_red_outline"); var alert = layers.get("overlay_bomb_drone_warning_icon");
            // Alpha swings between 0.30 and 0.60 as game time advances.
            float pulse = .45f + (float)Math.sin(mc.level.getGameTime() * .35) * .15f;
            draw(g, frame, cx - 5, cy - 5, grid.w * scale + 10, grid.h * scale + 10, frame.x, frame.y, frame.w, frame.h, WHITE, pulse);
            draw(g, alert, w / 2f - 72, h - 84, 18, 18, alert.x, alert.y, alert.w, alert.h, RED, 1);
            text(g, Component.translatable(TacticalClient.fuel() < 200 ? "hud.zalvinex.native_drone_low_battery" : "hud.zalvinex.native_drone_damaged").getString(), w / 2 - 48, h - 79, RED);
        }
        text(g, StreakReward.BOMB_DRONE.displayName().getString(), 16, 30, WHITE);
        text(g, TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal") : I18n.get("hud.zalvinex.camera_optical"), w - 85, 30, WHITE);
        text(g, I18n.get("hud.zalvinex.altitude", altitude()), 16, 49, WHITE);
        text(g, I18n.get("hud.zalvinex.velocity", speed()), 16, 62, WHITE);
        text(g, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), w - 85, 49, WHITE);
        // Fuel is counted in ticks, so dividing by 20 shows whole seconds: 450 ticks reads 22.
        text(g, I18n.get("hud.zalvinex.battery", TacticalClient.fuel() / 20), w - 85, 62, destroyed ? RED : WHITE);
        OriginalRewardUi.icon(g, "bomb_drone", 29, h - 66, 25, WHITE, 1);
        text(g, I18n.get("hud.zalvinex.c4_armed"), 49, h - 70, WHITE);
        var o = mc.options;
        var controls = Component.translatable("hud.zalvinex.native_drone_controls", key(o.keyAttack), movement(), key(o.keyJump), key(o.keyShift), key(KillstreakKeyMappings.THERMAL), key(KillstreakKeyMappings.ZOOM), key(KillstreakKeyMappings.EXIT));
        // Translucent strip across the bottom 44 px behind the word-wrapped controls line.
        g.fill(0, h - 44, w, h, 0xB80C1512);
        g.drawWordWrap(mc.font, controls, 12, h - 35, w - 24, WHITE);
    }

    private static void cruise(GuiGraphics g) {
        // When the dedicated cruise HUD draws, only the shared footer and low-fuel warning are
        // added on top.
        if (NativeCruiseHud.render(g)) { cruiseFooter(g); warning(g); return; }
        int w = g.guiWidth(), h = g.guiHeight();
        full(g, "ui_tanto_logo", 12, 10, 55, 12, WHITE, .9f);
        text(g, StreakReward.CRUISE_MISSILE.displayName().getString() + " / " + I18n.get("hud.zalvinex.guidance"), 12, 28, WHITE);
        text(g, I18n.get("hud.zalvinex.time_left", TacticalClient.fuel() / 20), w - 68, 12, WHITE);
        // Reticle edge is the smaller of 52% of height and 43% of width; the cross and glow are
        // scaled from it.
        float target = Math.min(h * .52f, w * .43f); centred(g, "overlay_cruise_reticle", target, WHITE, 1);
        centred(g, "overlay_cruise_cross", target * .24f, WHITE, .9f);
        if (TacticalClient.state.speed() > 32) centred(g, "hud_reticle_radial_glow", target * .25f, WHITE, .32f * effects());
        text(g, I18n.get("hud.zalvinex.altitude", altitude()), 12, 49, WHITE); text(g, I18n.get("hud.zalvinex.velocity", speed()), 12, 62, WHITE);
        text(g, I18n.get("hud.zalvinex.pitch", (int) TacticalClient.pitch()), w - 95, 49, WHITE);
        var camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null) {
            Vec3 from = camera.getEyePosition(), direction = Vec3.directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw());
            // Ray of 256 blocks that stops at fluids; the range shown is the distance to the hit
            // location.
            BlockHitResult hit = Minecraft.getInstance().level.clip(new ClipContext(from, from.add(direction.scale(256)), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, camera));
            text(g, I18n.get("hud.zalvinex.range", (int) from.distanceTo(hit.getLocation())), w - 95, 62, WHITE);
        }
        cruiseFooter(g); warning(g);
    }

    /**
     * The rockets button is offered only when the Hellfire research capability is reported.
     */
    private static void cruiseFooter(GuiGraphics g) {
        var o = Minecraft.getInstance().options;
        footer(g, ResearchWeaponHud.capability(ResearchCombat.HELLFIRE)
            ? new Button[]{button(o.keyAttack, "boost"), button(o.keyUse, "rockets"), button(KillstreakKeyMappings.EXIT, "exit")}
            : new Button[]{button(o.keyAttack, "boost"), button(KillstreakKeyMappings.EXIT, "exit")});
    }

    private static void precision(GuiGraphics g) {
        var mc = Minecraft.getInstance();
        int w = g.guiWidth();
        text(g, StreakReward.PRECISION_AIRSTRIKE.displayName().getString() + " / " + I18n.get("hud.zalvinex.fire_control"), 12, 12, WHITE);
        text(g, TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal") : I18n.get("hud.zalvinex.camera_optical"), w - 88, 12, WHITE);
        centred(g, "mp_wheelson_reticle_new", reticleSize(g), WHITE, 1); glow(g);
        text(g, I18n.get("hud.zalvinex.altitude", altitude()), 12, 29, WHITE); text(g, I18n.get("hud.zalvinex.velocity", speed()), 12, 42, WHITE);
        text(g, I18n.get("hud.zalvinex.heading", heading()), 12, 55, WHITE);
        // footerTop is computed for four buttons to match the footer drawn below, and the detail
        // lines sit 29 px above it.
        int top = footerTop(g, 4), details = top - 29;
        text(g, I18n.get("hud.zalvinex.duration", TacticalClient.fuel() / 20), 12, details, WHITE);
        var camera = mc.getCameraEntity();
        if (camera != null) {
            Vec3 from = camera.getEyePosition(), direction = Vec3.directionFromRotation(TacticalClient.pitch(), TacticalClient.yaw());
            // Longer 1024-block ray that passes through fluids, unlike the cruise range ray.
            BlockHitResult hit = mc.level.clip(new ClipContext(from, from.add(direction.scale(1024)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            text(g, I18n.get("hud.zalvinex.range", (int) from.distanceTo(hit.getLocation())), 12, details + 13, WHITE);
            text(g, I18n.get("hud.zalvinex.impact_coordinates", (int) hit.getLocation().x, (int) hit.getLocation().z), w - 125, details + 13, WHITE);
        }
        footer(g, new Button[]{button(mc.options.keyAttack, "fire"), button(KillstreakKeyMappings.THERMAL, "thermal"), button(KillstreakKeyMappings.ZOOM, "zoom"), button(KillstreakKeyMappings.EXIT, "exit")});
        warning(g);
    }

    private static void wheelson(GuiGraphics g) {
        var mc = Minecraft.getInstance(); var o = mc.options; int w = g.guiWidth(), h = g.guiHeight();
        text(g, StreakReward.WHEELSON.displayName().getString() + " / " + I18n.get("hud.zalvinex.ground_link"), 12, 12, WHITE);
        text(g, TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal") : I18n.get("hud.zalvinex.camera_optical"), w - 88, 12, WHITE);
        centred(g, "mp_wheelson_reticle_new", Math.min(h * .48f, w * .43f), WHITE, 1); glow(g);
        text(g, I18n.get("hud.zalvinex.velocity", speed()), 12, 29, WHITE); text(g, I18n.get("hud.zalvinex.heading", heading()), 12, 42, WHITE);
        // The diagram side is min(68, 24% of height) and its top is placed so it ends 25 px above
        // the eight-button footer.
        int footer = footerTop(g, 8); float d = Math.min(68, h * .24f), x = 12, y = footer - d - 25;
        full(g, "overlay_wheelson_diagram_body", x, y, d, d, WHITE, .85f);
        // With a remote unit as camera, the body yaw comes from the entity; otherwise it equals
        // the view yaw, so the turret draws unrotated.
        var camera = mc.getCameraEntity(); float bodyYaw = camera instanceof TacticalUnitEntity remote ? remote.getYRot() : TacticalClient.yaw();
        // The turret layer turns by the view-to-body yaw difference wrapped into -180..180 around
        // the diagram's centre.
        rotated(g, "overlay_wheelson_diagram_turret", x + d / 2, y + d / 2, d, Mth.wrapDegrees(TacticalClient.yaw() - bodyYaw), WHITE, 1);
        text(g, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), (int) (x + d + 4), (int) (y + 12), healthTint());
        full(g, "mp_wheelson_icon_battery", x + d + 3, y + 29, 10, 10, WHITE, 1); text(g, I18n.get("hud.zalvinex.duration", TacticalClient.fuel() / 20), (int) (x + d + 18), (int) (y + 30), WHITE);
        full(g, "mp_wheelson_icon_infinite", w - 46, footer - 39, 24, 24, WHITE, .9f); text(g, I18n.get("hud.zalvinex.ammo"), w - 52, footer - 16, WHITE);
        int speedY = footer - 7; g.hLine(12, 100, speedY, WHITE);
        // Speed divided by 5.6, clamped to 0..1, spans 86 px along the bar: speed 2.8 puts the
        // arrow's left edge at x 52.
        full(g, "mp_wheelson_speed_bar_arrow", 9 + Mth.clamp(TacticalClient.state.speed() / 5.6f, 0, 1) * 86, speedY - 10, 10, 10, WHITE, 1);
        zoom(g);
        if (camera != null && camera.isInWaterOrBubble()) full(g, "icon_submerged", w / 2f - 10, 42, 20, 20, AMBER, 1);
        footer(g, new Button[]{button(o.keyUp, "forward"), button(o.keyDown, "reverse"), button(o.keyLeft, "left"), button(o.keyRight, "right"), button(o.keyAttack, "fire"), button(KillstreakKeyMappings.AUTO, "sentry"), button(KillstreakKeyMappings.ZOOM, "zoom"), button(KillstreakKeyMappings.EXIT, "exit")});
        warning(g);
    }

    private static void chopper(GuiGraphics g) {
        var o = Minecraft.getInstance().options; int w = g.guiWidth();
        full(g, "ui_tanto_logo", 12, 10, 55, 12, WHITE, .9f); text(g, StreakReward.CHOPPER_GUNNER.displayName().getString(), 12, 28, WHITE);
        text(g, TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal") : I18n.get("hud.zalvinex.camera_optical"), w - 92, 12, WHITE);
        centred(g, "overlay_gunship_25mm_reticle", reticleSize(g), WHITE, 1); glow(g); zoom(g); fuel(g);
        text(g, I18n.get("hud.zalvinex.altitude", altitude()), 12, 47, WHITE); text(g, I18n.get("hud.zalvinex.velocity", speed()), 12, 60, WHITE);
        int footer = footerTop(g, 8); diagram(g, "choppergunner", w - 102, footer - 104, 58);
        text(g, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), w - 106, footer - 36, healthTint());
        full(g, "apache_icon_infinite", 17, footer - 70, 23, 15, WHITE, 1); text(g, "30 MM", 45, footer - 66, WHITE);
        full(g, "overlay_gunship_selectionbox", 12, footer - 45, 142, 18, WHITE, .8f);
        text(g, ResearchWeaponHud.rocketCount(), 18, footer - 40, TacticalClient.rocketCooldown() > 0 ? AMBER : WHITE);
        text(g, TacticalClient.rocketCooldown() > 0 ? I18n.get("hud.zalvinex.reload_time", seconds(TacticalClient.rocketCooldown())) : I18n.get("hud.zalvinex.flares_count", TacticalClient.state.flares()), 18, footer - 22, WHITE);
        full(g, "overlay_gunship_satellite_icon", w - 130, 31, 22, 11, WHITE, .8f); text(g, I18n.get("hud.zalvinex.link"), w - 105, 33, WHITE);
        footer(g, new Button[]{button(o.keyUp, "move"), button(o.keyJump, "up"), button(o.keyShift, "down"), button(o.keyAttack, "cannon"), button(o.keyUse, "rockets"), button(KillstreakKeyMappings.FLARES, "flares"), button(KillstreakKeyMappings.THERMAL, "thermal"), button(KillstreakKeyMappings.EXIT, "exit")});
        text(g, movement() + " / " + key(KillstreakKeyMappings.ZOOM) + " " + label("zoom"), 12, 75, WHITE);
        warning(g);
    }

    private static void gunship(GuiGraphics g) {
        // current may exceed 2 for extra research slots; weapon is clamped so it can index the
        // three reticles and the reload lookup.
        var o = Minecraft.getInstance().options; int w = g.guiWidth(), h = g.guiHeight(), current = TacticalClient.state.weapon(), weapon = Mth.clamp(current, 0, 2);
        // Left vignette drawn directly, then mirrored below for the right edge.
        full(g, "overlay_gunship_vignette_left", 0, 0, w * .14f, h, WHITE, .35f * effects());
        g.pose().pushPose();
        try {
            // Translating by the width and scaling x by -1 flips the same left-edge texture onto
            // the right edge; popPose in finally keeps the stack balanced.
            g.pose().translate(w, 0, 0);
            g.pose().scale(-1, 1, 1);
            full(g, "overlay_gunship_vignette_left", 0, 0, w * .14f, h, WHITE, .35f * effects());
        } finally {
            g.pose().popPose();
        }
        text(g, StreakReward.GUNSHIP.displayName().getString() + " / " + I18n.get("hud.zalvinex.fire_control"), 12, 12, WHITE);
        text(g, TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal") : I18n.get("hud.zalvinex.camera_optical"), w - 92, 12, WHITE);
        String[] reticles = {"overlay_gunship_25mm_reticle", "overlay_gunship_40mm_reticle", "overlay_gunship_105mm_reticle"};
        // Reload state applies only to the three base weapons; for a higher slot the normal
        // reticle stays shown.
        boolean reloading = current < 3 && TacticalClient.reload(weapon) > 0;
        centred(g, reloading ? "overlay_gunship_inactive_reticle" : reticles[weapon], reticleSize(g), reloading ? AMBER : WHITE, reloading ? .75f : 1); glow(g); zoom(g); fuel(g);
        int footer = footerTop(g, 5);
        int[] weapons = ResearchWeaponHud.gunshipSlots();
        // Each slot beyond three lifts the list 19 px, so the last row always lands at footer -
        // 31: with five slots, selectedY is footer - 107 and row four's box starts at footer - 31.
        int extra = weapons.length - 3, selectedY = footer - 69 - extra * 19;
        for (int i = 0; i < weapons.length; i++) {
            // Unselected slots are grey; a positive reload value turns the ammo text amber.
            int item = weapons[i], y = selectedY + 3 + i * 19, color = item == current ? WHITE : 0xFF919D95, shots = TacticalClient.reload(item);
            if (item == current) full(g, "overlay_gunship_selectionbox", 10, selectedY + i * 19, 154, 19, WHITE, 1);
            text(g, "[" + key(ResearchWeaponHud.key(item)) + "] " + ResearchWeaponHud.name(item), 16, y, color);
            text(g, ResearchWeaponHud.ammo(item), 103, y, shots > 0 ? AMBER : color);
        }
        // The reserve line sits above the list and moves up with it.
        full(g, "apache_icon_infinite", 12, footer - 89 - extra * 19, 20, 15, WHITE, .8f); text(g, I18n.get("hud.zalvinex.reserve"), 37, footer - 84 - extra * 19, WHITE);
        diagram(g, "gunship", w - 127, footer - 116, 65); text(g, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), w - 128, footer - 43, healthTint());
        // The needle turns by minus the heading, so it rotates against the view direction.
        full(g, "overlay_gunship_minicompass_ring", w - 70, 43, 36, 36, WHITE, .8f); rotated(g, "overlay_gunship_minicompass_needle", w - 52, 61, 36, -heading(), WHITE, 1);
        text(g, heading() + "°", w - 66, 84, WHITE);
        full(g, "overlay_gunship_satellite_icon", 12, 30, 22, 11, WHITE, .8f); text(g, I18n.get("hud.zalvinex.link_altitude", altitude()), 39, 32, WHITE);
        // Gimbal arc is measured against the aircraft's mount yaw.
        var camera = Minecraft.getInstance().getCameraEntity();
        // Uses the flight yaw interpolated at the partial tick, then the absolute wrapped
        // difference from the view yaw; 0 when the camera is not a remote unit.
        float turret = camera instanceof TacticalUnitEntity remote ? Math.abs(Mth.wrapDegrees(TacticalClient.yaw() - GunshipFlight.mountYaw(remote.renderFlightYaw(partial())))) : 0;
        // Warns just inside the advertised 90 and 75 degree limits, above 88 degrees of yaw or 74
        // of pitch.
        boolean blocked = turret > 88 || Math.abs(TacticalClient.pitch()) > 74;
        text(g, blocked ? I18n.get("hud.zalvinex.gimbal_limit") : I18n.get("hud.zalvinex.gimbal_limits", 90, 75), w - 128, footer - 28, blocked ? AMBER : WHITE);
        text(g, reloading ? I18n.get("hud.zalvinex.reload_time", seconds(TacticalClient.reload(weapon))) : I18n.get("hud.zalvinex.orbit_auto"), w - 128, footer - 13, reloading ? AMBER : WHITE);
        footer(g, new Button[]{button(ResearchWeaponHud.fireKey(), "fire"), button(KillstreakKeyMappings.CYCLE, "weapon"), button(KillstreakKeyMappings.THERMAL, "thermal"), button(KillstreakKeyMappings.ZOOM, "zoom"), button(KillstreakKeyMappings.EXIT, "exit")});
        warning(g);
    }

    /**
     * Takes the smaller of 58% of height and 90% of the space above an eight-button footer less 45
     * px, with a minimum of 48; for 480 by 270, the footer is 46 px, giving min(156.6, 161.1) =
     * 156.6.
     */
    private static float reticleSize(GuiGraphics g) {
        return Math.max(48, Math.min(g.guiHeight() * .58f, (g.guiHeight() - footerHeight(g, 8) - 45) * .9f));
    }

    /**
     * Draws the outline, then crops the glow from the top by the fraction of health lost so it
     * fills from the bottom: a 100 px glow at 40 health skips 60 rows and draws the remaining 40
     * at y + 0.6 × size.
     */
    private static void diagram(GuiGraphics g, String which, int x, int y, int size) {
        full(g, "veh_diagram_" + which + "_out", x, y, size, size, WHITE, .8f);
        var glow = sprite("veh_diagram_" + which + "_glow"); if (glow == null) return;
        float fraction = Mth.clamp(TacticalClient.state.health() / 100f, 0, 1);
        int cut = (int) (glow.height * (1 - fraction));
        draw(g, glow, x, y + (float) cut * size / glow.height, size, (float) (glow.height - cut) * size / glow.height, 0, cut, glow.width, glow.height - cut, healthTint(), .65f);
    }

    /**
     * Remaining fuel as a fraction of the fuel seen when the current unit
     * was first shown.
     */
    static float fuelFraction() {
        // Clamped so fuel above the starting amount still reads as full.
        return Mth.clamp(TacticalClient.fuel() / (float) Math.max(1, initialFuel), 0, 1);
    }

    /**
     * Bar height is 35% of GUI height held between 35 and 100 px; the fill rises from the bottom
     * and turns red below 20%.
     */
    private static void fuel(GuiGraphics g) {
        int w = g.guiWidth(); float h = Math.max(35, Math.min(100, g.guiHeight() * .35f)), fraction = fuelFraction();
        g.fill(w - 17, 52, w - 14, 52 + (int) h, 0x70212623); g.fill(w - 17, 52 + (int) (h * (1 - fraction)), w - 14, 52 + (int) h, fraction < .2f ? RED : WHITE);
        full(g, "overlay_gunship_fuelbar_frame", w - 20, 49, 9, h + 6, WHITE, .9f); text(g, I18n.get("hud.zalvinex.duration", TacticalClient.fuel() / 20), w - 36, 39, fraction < .2f ? RED : WHITE);
    }

    private static void zoom(GuiGraphics g) {
        // Zoom fraction is (base - fov) / (0.45 × base): for the gunship base 50 and fov 35, that
        // is 15 / 22.5 ≈ 0.67, and the guide rises as the fraction grows.
        String mode = TacticalClient.state.mode(); float base = mode.equals("gunship") ? 50 : mode.equals("chopper") ? 65 : 75;
        float zoom = Mth.clamp((base - TacticalClient.fov()) / (base * .45f), 0, 1); float h = Math.max(36, Math.min(110, g.guiHeight() * .4f));
        full(g, "overlay_gunship_zoomnotches", g.guiWidth() - 33, 53, 7, h, WHITE, .8f);
        full(g, "overlay_gunship_zoomguide", g.guiWidth() - 45, 50 + h * (1 - zoom), 9, 18, WHITE, 1);
    }

    /**
     * age counts ticks since the last health drop, including the partial tick; the flash fades
     * linearly over 8 ticks, so at age 2 it is 0.75 of full before scaling by effects().
     */
    private static void damage(GuiGraphics g, String mode) {
        var mc = Minecraft.getInstance(); int w = g.guiWidth(), h = g.guiHeight();
        float age = damagedAt == Long.MIN_VALUE ? 100 : mc.level.getGameTime() + partial() - damagedAt; float flash = Mth.clamp(1 - age / 8, 0, 1) * effects();
        // Vignette opacity grows as health falls: health 40 gives 0.6 × 0.25 = 0.15 before
        // effects().
        if (mode.equals("wheelson") && lastHealth < 70) full(g, "overlay_cruise_vignette_segment", 0, 0, w, h, WHITE, (100 - lastHealth) / 100f * .25f * effects());
        // Crack stage 1 covers 51 to 69, stage 2 covers 31 to 50, stage 3 covers 16 to 30, and
        // stage 4 covers 15 and below.
        if ((mode.equals("chopper") || mode.equals("gunship")) && lastHealth < 70) { int stage = lastHealth > 50 ? 1 : lastHealth > 30 ? 2 : lastHealth > 15 ? 3 : 4; full(g, "overlay_gunship_damagecrack_" + stage, 0, 0, w, h, WHITE, .26f * effects()); }
        if (flash > 0) { full(g, "overlay_cruise_flash", 0, 0, w, h, RED, flash * .2f); full(g, "overlay_gunship_damageglitch", 0, 0, w, h, WHITE, flash * .24f); }
    }

    /**
     * The threshold is min(200, initialFuel / 5): a unit that starts with 600 ticks warns below
     * 120, one with 2400 below 200.
     */
    private static void warning(GuiGraphics g) {
        // Low fuel: below a fifth of the starting fuel, capped at 200 ticks.
        if (TacticalClient.fuel() < Math.min(200, initialFuel / 5))
            g.drawCenteredString(Minecraft.getInstance().font, Component.translatable("hud.zalvinex.native_remote_low_fuel"), g.guiWidth() / 2, 35, RED);
    }

    /**
     * Adds a small radial glow on the reticle while the remote unit reports that it is firing.
     */
    private static void glow(GuiGraphics g) {
        var camera = Minecraft.getInstance().getCameraEntity();
        if (camera instanceof TacticalUnitEntity remote && remote.firing()) centred(g, "hud_reticle_radial_glow", 22, WHITE, .35f * effects());
    }

    /**
     * Marks a contact at (x, y) only in drone and cruise modes, with its own state guard;
     * returning false lets the caller draw its own marker.
     */
    public static boolean contact(GuiGraphics g, int x, int y, int color) {
        var mode = TacticalClient.state.mode();
        if (!available(mode)) return false;
        if (mode.equals("bomb_drone") || mode.equals("cruise")) {
            try (var guard = new StateGuard(g)) {
                if (mode.equals("bomb_drone")) {
                    var grid = layers.get("overlay_bomb_drone_targeting_squares");
                    // Uses layers directly like drone(), while the cruise branch goes through
                    // sprite(), and draw() skips either one if it is null.
                    draw(g, grid, x - 10, y - 10, 20, 20, 499, 233, 25, 25, color, 1);
                } else {
                    var box = sprite("overlay_cruise_squares");
                    draw(g, box, x - 7, y - 7, 14, 14, 27, 27, 10, 10, color, 1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds 180 to the yaw and wraps into 0..359 with floorMod, so yaw 0 reads 180 and yaw -90
     * reads 90.
     */
    private static int heading() { return Math.floorMod((int) TacticalClient.yaw() + 180, 360); }
    private static int altitude() { var e = Minecraft.getInstance().getCameraEntity(); return e == null ? 0 : (int) e.getY(); }
    /**
     * The root locale keeps a dot as the decimal separator whatever the client language.
     */
    private static String speed() { return String.format(java.util.Locale.ROOT, "%.1f", TacticalClient.state.speed()); }
    private static String seconds(int ticks) { return String.format(java.util.Locale.ROOT, "%.1f", ticks / 20f); }
    private static float partial() { return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true); }
    /**
     * The screen-effect setting scales overlay alphas; at 0, draw() returns early and those
     * overlays vanish.
     */
    private static float effects() { return Minecraft.getInstance().options.screenEffectScale().get().floatValue(); }
    /**
     * lastHealth equals the current health once render() has run this frame: below 30 is red,
     * below 70 amber.
     */
    private static int healthTint() { return lastHealth < 30 ? RED : lastHealth < 70 ? AMBER : WHITE; }
    private static String key(KeyMapping key) { return key.getTranslatedKeyMessage().getString(); }
    private static String movement() { var o = Minecraft.getInstance().options; return key(o.keyUp) + "/" + key(o.keyLeft) + "/" + key(o.keyDown) + "/" + key(o.keyRight); }
    private static String label(String action) { return Component.translatable("hud.zalvinex.native_action_" + action).getString(); }
    private static Button button(KeyMapping key, String action) { return new Button(key, action); }

    /**
     * As many 95 px cells as fit in the width less a 24 px margin, at least two and never more
     * than the button count: width 480 gives 4.
     */
    private static int columns(GuiGraphics g, int count) { return Math.min(count, Math.max(2, (g.guiWidth() - 24) / 95)); }
    /**
     * Rows are the ceiling of count / columns, at 18 px each plus 10 px padding: 8 buttons in 4
     * columns gives 46.
     */
    private static int footerHeight(GuiGraphics g, int count) { return ((count + columns(g, count) - 1) / columns(g, count)) * 18 + 10; }
    private static int footerTop(GuiGraphics g, int count) { return g.guiHeight() - footerHeight(g, count); }

    /**
     * Lays buttons out row-major in the same grid that footerTop() measured, so the callers'
     * content above the footer lines up.
     */
    private static void footer(GuiGraphics g, Button[] buttons) {
        int columns = columns(g, buttons.length), cellWidth = (g.guiWidth() - 24) / columns, top = footerTop(g, buttons.length);
        for (int i = 0; i < buttons.length; i++) {
            int x = 12 + (i % columns) * cellWidth, y = top + (i / columns) * 18; var button = buttons[i]; String key = key(button.key);
            // A key text of "?" selects the unbound backing texture.
            full(g, key.equals("?") ? "ui_keybind_backing_unbound" : "ui_keybind_backing", x, y - 2, 16, 16, WHITE, .85f);
            // The key text is drawn at 70% scale, centred on the 16 px backing; popPose in finally
            // keeps the pose stack balanced.
            g.pose().pushPose(); try { g.pose().translate(x + 8, y + 2, 0); g.pose().scale(.7f, .7f, 1); g.drawCenteredString(Minecraft.getInstance().font, key, 0, 0, WHITE); } finally { g.pose().popPose(); }
            // Labels are cut to the cell width less 24 px (at least 12 px), so long translations
            // cannot overlap the next column.
            text(g, Minecraft.getInstance().font.plainSubstrByWidth(label(button.label), Math.max(12, cellWidth - 24)), x + 21, y + 1, WHITE);
        }
    }
    private static void text(GuiGraphics g, String value, int x, int y, int color) { g.drawString(Minecraft.getInstance().font, value, x, y, color, false); }
    private static void centred(GuiGraphics g, String key, float size, int color, float alpha) { full(g, key, (g.guiWidth() - size) / 2, (g.guiHeight() - size) / 2, size, size, color, alpha); }
    private static void full(GuiGraphics g, String key, float x, float y, float width, float height, int color, float alpha) { var s = sprite(key); if (s != null) draw(g, s, x, y, width, height, 0, 0, s.width, s.height, color, alpha); }
    /**
     * Moves the origin to the centre, rotates about the Z axis, and then draws the square centred
     * on that point.
     */
    private static void rotated(GuiGraphics g, String key, float cx, float cy, float size, float angle, int color, float alpha) {
        g.pose().pushPose(); try { g.pose().translate(cx, cy, 0); g.pose().mulPose(Axis.ZP.rotationDegrees(angle)); full(g, key, -size / 2, -size / 2, size, size, color, alpha); } finally { g.pose().popPose(); }
    }
    /**
     * Maps source region (u, v, sourceWidth, sourceHeight) of the sprite's texture onto the target
     * rectangle; null sprites or non-positive sizes and alpha draw nothing.
     */
    private static void draw(GuiGraphics g, Sprite s, float x, float y, float width, float height, int u, int v, int sourceWidth, int sourceHeight, int color, float alpha) {
        if (s == null || alpha <= 0 || width <= 0 || height <= 0 || sourceWidth <= 0 || sourceHeight <= 0) return;
        // Flushes pending batched quads first so the tint and blend set here do not apply to what
        // was queued earlier.
        g.flush(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        g.setColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, Mth.clamp(alpha, 0, 1));
        // Scaling by target over source size lets blit copy the region pixel for pixel while it
        // lands stretched across the target rectangle.
        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(width / sourceWidth, height / sourceHeight, 1);
        try { g.blit(s.texture, 0, 0, sourceWidth, sourceHeight, u, v, sourceWidth, sourceHeight, s.width, s.height); }
        finally { g.pose().popPose(); g.setColor(1, 1, 1, 1); }
    }

    /**
     * Records blend enablement, shader colour and the four separate blend factors, then sets
     * default blending and white. close() flushes before restoring them, so this overlay's queued
     * quads are drawn with its own state.
     */
    private static final class StateGuard implements AutoCloseable {
        final GuiGraphics g; final boolean blending; final float[] color; final int[] factors;
        StateGuard(GuiGraphics g) {
            this.g = g; g.flush(); blending = GL11.glIsEnabled(GL11.GL_BLEND); color = RenderSystem.getShaderColor().clone();
            factors = new int[]{GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB), GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)};
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); g.setColor(1, 1, 1, 1);
        }
        @Override public void close() { g.flush(); g.setColor(color[0], color[1], color[2], color[3]); RenderSystem.blendFuncSeparate(factors[0], factors[1], factors[2], factors[3]); if (blending) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); }
    }
}
