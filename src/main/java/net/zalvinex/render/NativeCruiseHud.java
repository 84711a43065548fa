/*
 * Draws the cruise overlay from the "TrinityOverlay" scene widget, playing its Bootup sequence
 * from the unit's start, or Glitch for half a second after its health drops. Timing restarts
 * whenever the tracked entity id changes. Layers with an image are drawn by the scene UI; the rest
 * fall back to fills or text chosen by node name.
 */
package net.zalvinex.render;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

public final class NativeCruiseHud {
    /**
     * unit is -1 until the first render; health is the last seen value and is used to detect
     * damage.
     */
    private static int unit = -1, health;
    /**
     * damage uses Long.MIN_VALUE to mean no hit has been seen yet.
     */
    private static long start, damage = Long.MIN_VALUE;
    private NativeCruiseHud() {}

    /**
     * Returns false only when the widget or level is missing; the entry stage returns true but
     * draws nothing.
     */
    static boolean render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject widget = NativeSceneUi.widget("TrinityOverlay");
        if (widget == null || mc.level == null) return false;
        long tick = mc.level.getGameTime(); float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        if (unit != TacticalClient.state.entityId()) { unit = TacticalClient.state.entityId(); health = TacticalClient.state.health(); start = tick; damage = Long.MIN_VALUE; }
        // Keeps start pinned during entry, so the bootup begins when entry ends.
        if (StreakPresentation.currentStage().equals("entry")) { start = tick; return true; }
        if (TacticalClient.state.health() < health) damage = tick; health = TacticalClient.state.health();
        // Ticks × 50 gives milliseconds; for example, 12 ticks plus 0.5 partial is 625 ms.
        float age = (tick - start + partial) * 50f;
        float damaged = damage == Long.MIN_VALUE ? Float.MAX_VALUE : (tick - damage + partial) * 50f;
        // 500 ms is ten ticks of glitch after each health drop; a new drop restarts it.
        String phase = damaged < 500f ? "Glitch" : "Bootup";
        float time = phase.equals("Glitch") ? damaged : age;
        for (var entry : widget.getAsJsonObject("nodes").entrySet()) {
            String name = entry.getKey();
            if (name.contains("Instruction") || name.contains("Mask")) continue;
            // The reticle switches to its focus sequence once the field of view is under 60 and
            // more than 600 ms of bootup have passed.
            String sequence = name.equals("Reticle") && TacticalClient.fov() < 60f && age > 600f ? "ReticleFocus" : phase;
            var layer = NativeSceneUi.state("TrinityOverlay", name, sequence, time, g.guiWidth(), g.guiHeight());
            if (layer == null || layer.alpha() <= 0f || layer.rect().w() <= 0f || layer.rect().h() <= 0f) continue;
            // TimeLeft shows fuel / 20 with integer division; for example, 130 becomes "T-6".
            if (layer.image() != null) NativeSceneUi.drawLayer(g, layer);
            else if (name.startsWith("BG") || name.equals("Black")) fill(g, layer.rect(), 0x000000, layer.alpha());
            else if (name.startsWith("Line") || name.equals("White")) fill(g, layer.rect(), 0xD4E7C3, layer.alpha());
            else if (name.equals("TimeLeft")) text(g, layer.rect(), "T-" + TacticalClient.fuel() / 20, layer.alpha());
            else if (name.equals("FluffLocked")) text(g, layer.rect(), i18n("hud.zalvinex.cruise_locked"), layer.alpha());
            else if (name.equals("FluffArm")) text(g, layer.rect(), i18n("hud.zalvinex.cruise_armed"), layer.alpha());
            else if (name.equals("FluffAuto")) text(g, layer.rect(), i18n("hud.zalvinex.cruise_auto"), layer.alpha());
            else if (name.equals("FluffRDY")) text(g, layer.rect(), i18n("hud.zalvinex.cruise_ready"), layer.alpha());
        }
        return true;
    }
    /**
     * Rounds and clamps the rect to the screen, and puts the alpha into the top colour byte.
     */
    private static void fill(GuiGraphics g, NativeSceneUi.Rect r, int rgb, float alpha) { int w = g.guiWidth(), h = g.guiHeight(); g.fill(Mth.clamp(Math.round(r.x()), 0, w), Mth.clamp(Math.round(r.y()), 0, h), Mth.clamp(Math.round(r.x() + r.w()), 0, w), Mth.clamp(Math.round(r.y() + r.h()), 0, h), Math.round(alpha * 255f) << 24 | rgb); }
    /**
     * Cuts the text to the rect width, at least 1, and centres a 9-pixel line vertically inside
     * the rect.
     */
    private static void text(GuiGraphics g, NativeSceneUi.Rect r, String value, float alpha) { Font f = Minecraft.getInstance().font; value = f.plainSubstrByWidth(value, Math.max(1, Math.round(r.w()))); g.drawString(f, value, Math.round(r.x()), Math.round(r.y() + Math.max(0, r.h() - 9) / 2f), Math.round(alpha * 255f) << 24 | 0xB8D39D, false); }
    private static String i18n(String key) { return I18n.get(key); }
    /**
     * Setting unit to -1 makes the next render take a new health baseline and start time.
     */
    static void reset() { unit = -1; start = 0; damage = Long.MIN_VALUE; }
}
