/*
 * Bridges the HUD to the optional gd656killicon mod through reflection. resolve() does its lookups
 * once and keeps the found methods in static fields that both remoteOverlay and gdHudReservations
 * read. A failed lookup or call leaves the affected fields null, which turns that feature off for
 * the session. gdHudReservations turns the mod's element config into boxes and caches them
 * briefly.
 */
package net.zalvinex.render.compat;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.zalvinex.render.RemoteHudLayout;
import net.zalvinex.render.StreakPresentation;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.tablet.TabletTargeting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.ModList;

/** Client-only optional hooks into the GD656 kill icon HUD, resolved by reflection. */
public final class OptionalClientIntegrations {
    /**
     * Set before any lookup, so resolve() never retries, even after a failure.
     */
    private static boolean resolved;
    private static Method gdOverlay;
    /**
     * gdPreset, gdElements and gdConfig are set and cleared together, and a non-null gdPreset
     * stands for all three.
     */
    private static Method gdPreset;
    private static Method gdElements;
    private static Method gdConfig;
    private static List<RemoteHudLayout.Box> gdAreas = List.of();
    /**
     * Game tick of the last layout read; Long.MIN_VALUE means no read has happened yet.
     */
    private static long layoutAt = Long.MIN_VALUE;
    private static int layoutWidth;
    private static int layoutHeight;

    private OptionalClientIntegrations() {
    }

    /** Whether a remote, a streak presentation or tablet targeting is active in a loaded world. */
    public static boolean controlsGun() {
        Minecraft mc = Minecraft.getInstance();
        // Needs both a level and a player, so this is false outside a loaded world whatever the
        // three state checks say.
        return mc.level != null && mc.player != null
                && (TacticalClient.remote() || StreakPresentation.busy() || TabletTargeting.active());
    }

    /** Renders GD656's HUD overlay while no screen is open and the GUI is shown. */
    public static void remoteOverlay(GuiGraphics graphics, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        if (client.screen == null && !client.options.hideGui) {
            resolve();
            if (gdOverlay != null) {
                try {
                    gdOverlay.invoke(null, graphics, partialTick);
                } catch (ReflectiveOperationException | LinkageError failure) {
                    // Dropping the handle stops later frames from retrying and logging the same
                    // failure every frame.
                    gdOverlay = null;
                    LogUtils.getLogger().error("GD656 remote overlay disabled after render failure", failure);
                }
            }
        }
    }

    private static void resolve() {
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("gd656killicon")) {
                try {
                    gdOverlay = Class.forName("org.mods.gd656killicon.client.render.HudElementManager")
                            .getMethod("renderOverlay", GuiGraphics.class, float.class);
                    LogUtils.getLogger().info("Killstreaks: GD656 remote HUD bridge enabled");
                } catch (ReflectiveOperationException | LinkageError failure) {
                    LogUtils.getLogger().error("Could not initialize optional GD656 overlay", failure);
                }
            }
            // Layout hooks are looked up only once the overlay hook exists; a failure here keeps
            // the overlay but disables reservations.
            if (gdOverlay != null) {
                try {
                    gdPreset = Class.forName("org.mods.gd656killicon.client.config.ConfigManager")
                            .getMethod("getCurrentPresetId");
                    Class<?> config = Class.forName("org.mods.gd656killicon.client.config.ElementConfigManager");
                    gdElements = config.getMethod("getElementIds", String.class);
                    gdConfig = config.getMethod("getElementConfigWithFallback", String.class, String.class);
                } catch (ReflectiveOperationException | LinkageError failure) {
                    gdConfig = null;
                    gdElements = null;
                    gdPreset = null;
                    LogUtils.getLogger().warn(
                            "GD656 layout reservation unavailable; using side-mounted flight instruments", failure);
                }
            }
        }
    }

    /** Converts GD656's current element configuration into bounds Killstreaks must avoid. */
    public static List<RemoteHudLayout.Box> gdHudReservations(GuiGraphics gui) {
        resolve();
        if (gdPreset == null) {
            return List.of();
        }
        Minecraft client = Minecraft.getInstance();
        long tick = client.level == null ? 0L : client.level.getGameTime();
        // Cached boxes are reused for under 20 ticks at the same GUI size, so a read at tick 100
        // serves through tick 119. The tick >= layoutAt check rejects a stamp from a later time.
        if (layoutAt != Long.MIN_VALUE && tick >= layoutAt && tick - layoutAt < 20L
                && layoutWidth == gui.guiWidth() && layoutHeight == gui.guiHeight()) {
            return gdAreas;
        }
        // The stamp is set before reading, so a read that yields no boxes is also cached for the
        // window.
        layoutAt = tick;
        layoutWidth = gui.guiWidth();
        layoutHeight = gui.guiHeight();
        List<RemoteHudLayout.Box> areas = new ArrayList<>();
        try {
            String preset = (String) gdPreset.invoke(null);
            @SuppressWarnings("unchecked")
            Set<Object> elements = (Set<Object>) gdElements.invoke(null, preset);
            for (Object element : elements) {
                String key = element.toString();
                Object raw = gdConfig.invoke(null, preset, key);
                // Non-object configs are skipped, and an element with no visible key counts as
                // visible.
                if (raw instanceof JsonObject config && (!config.has("visible") || config.get("visible").getAsBoolean())) {
                    float scale = value(config, "scale", 1.0f);
                    float centre = layoutWidth / 2.0f + value(config, "x_offset", 0.0f);
                    float anchor = layoutHeight - value(config, "y_offset", 80.0f);
                    // width is a half-width: max(60, 90 × scale), capped at 40% of the GUI width
                    // even when that cap is below 60.
                    float width = Math.min(layoutWidth * 0.40f, Math.max(60.0f, 90.0f * scale));
                    float upper = 12.0f * scale;
                    float lower = 12.0f * scale;
                    // Because && binds tighter than ||, every bonus key and each subtitle key not
                    // ending in score reaches up at least max_lines × line_spacing × scale, which
                    // is 40 with the defaults.
                    if (key.contains("bonus") || key.contains("subtitle") && !key.endsWith("score")) {
                        upper = Math.max(upper, value(config, "max_lines", 4.0f)
                                * value(config, "line_spacing", 10.0f) * scale);
                    }
                    if (key.startsWith("kill_icon")) {
                        upper = lower = Math.max(20.0f, 48.0f * scale);
                        width = Math.max(width, 100.0f);
                    }
                    // Example on a 480×270 GUI with all defaults: centre 240, anchor 190, width 90
                    // and upper = lower = 12 give Box(150, 178, 180, 24).
                    areas.add(new RemoteHudLayout.Box(Math.round(centre - width), Math.round(anchor - upper),
                            Math.round(width * 2.0f), Math.round(upper + lower)));
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            // Any failure, including a bad cast or a non-numeric value, disables reservations for
            // the session and drops the boxes gathered so far.
            gdConfig = null;
            gdElements = null;
            gdPreset = null;
            areas.clear();
            LogUtils.getLogger().warn("GD656 layout reservation disabled after read failure", failure);
        }
        return gdAreas = List.copyOf(areas);
    }

    /**
     * A missing, null or non-primitive value uses the fallback; a non-numeric string throws into
     * the caller's catch.
     */
    private static float value(JsonObject config, String key, float fallback) {
        return config.has(key) && config.get(key).isJsonPrimitive() ? config.get(key).getAsFloat() : fallback;
    }
}
