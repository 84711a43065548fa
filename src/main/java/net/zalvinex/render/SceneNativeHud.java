/*
 * Draws the fallback camera HUD for chopper and gunship. It shows a reticle texture, left-side
 * flight readouts, a fuel bar and vehicle diagram, right-side status and weapon rows, and a
 * wrapped control hint along the bottom. render hands off entirely when AircraftHudRenderer draws.
 * The footer band height comes from RemoteHudLayout.footerHeight, so captions placed there stay
 * above the hint. Labels are cut to the panel width rather than wrapped.
 */
package net.zalvinex.render;

import java.util.List;
import java.util.Locale;

import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Text-and-texture HUD for chopper gunner and gunship cameras when no aircraft HUD renders. */
public final class SceneNativeHud {
    private static final int WHITE = 0xFFECF0E9;
    private static final int AMBER = 0xFFE1BB75;
    private static final int RED = 0xFFF07363;
    private SceneNativeHud() {}

    /**
     * Returns a fifth of the screen width, kept in 66..110: 480 gives 96, 300 gives 66 and 600
     * gives 110.
     */
    public static int panelWidth(int width) { return Math.max(66, Math.min(110, width / 5)); }

    static boolean render(GuiGraphics g, String mode) {
        if (AircraftHudRenderer.render(g, mode)) return true;
        String ref = mode.equals("chopper") ? "ApacheControls" : mode.equals("gunship") ? "GunshipControls" : "";
        // Returns false without drawing for any other mode, or when the scene widget is not found.
        if (ref.isEmpty() || NativeSceneUi.widget(ref) == null) return false;

        int w = g.guiWidth();
        int h = g.guiHeight();
        int pw = panelWidth(w);
        int rx = w - pw - 8;
        int selected = TacticalClient.state.weapon();
        // Selections 3 and 4 clamp to index 2 and show the 105 mm reticle. Reload dimming applies
        // only to gunship slots 0 to 2, and the chopper always uses the 25 mm texture.
        int index = Mth.clamp(selected, 0, 2);
        boolean gunshipReload = mode.equals("gunship") && selected < 3 && TacticalClient.reload(index) > 0;
        String reticle = mode.equals("chopper") ? "Reticle25mm"
                : gunshipReload ? "ReticleInactive"
                : (new String[]{"Reticle25mm", "Reticle40mm", "Reticle105mm"})[index];
        String texture = gunshipReload ? "overlay_gunship_inactive_reticle"
                : (new String[]{"overlay_gunship_25mm_reticle", "overlay_gunship_40mm_reticle",
                "overlay_gunship_105mm_reticle"})[mode.equals("chopper") ? 0 : index];
        NativeSceneUi.draw(g, texture, NativeSceneUi.bounds(ref, reticle, w, h), gunshipReload ? 0.75F : 1F);

        text(g, 8, 8, pw, (mode.equals("chopper") ? StreakReward.CHOPPER_GUNNER : StreakReward.GUNSHIP)
                .displayName().getString(), WHITE);
        text(g, 8, 21, pw, I18n.get("hud.zalvinex.altitude", altitude()), WHITE);
        text(g, 8, 32, pw, I18n.get("hud.zalvinex.velocity", String.format(Locale.ROOT, "%.1f",
                TacticalClient.state.speed())), WHITE);
        text(g, 8, 43, pw, (TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal")
                : I18n.get("hud.zalvinex.camera_optical")) + " " + (int) TacticalClient.fov(), WHITE);

        int footer = RemoteHudLayout.footerHeight(g);
        int sideHeight = Math.max(42, h - footer - 74);
        int fuelHeight = Math.min(86, sideHeight);
        int diagramHeight = Math.min(86, sideHeight);
        NativeSceneUi.Rect fuelRect = new NativeSceneUi.Rect(10, 64, 12, fuelHeight);
        NativeSceneUi.draw(g, "overlay_gunship_fuelbar_frame", fuelRect, 1F);
        float fuel = NativeRemoteHud.fuelFraction();
        // The fill rises from the frame's inner bottom. With fuel 0.5 and an 86-high frame at y
        // 64, the top is 64+2+82*0.5=107 and the fill ends at 148.
        int fillTop = Math.round(fuelRect.y() + 2 + (fuelRect.h() - 4) * (1F - fuel));
        g.fill(12, fillTop, 20, Math.round(fuelRect.y() + fuelRect.h() - 2),
                fuel < 0.20F ? RED : WHITE);
        NativeSceneUi.draw(g, mode.equals("gunship") ? "veh_diagram_gunship_out"
                        : "veh_diagram_choppergunner_out",
                new NativeSceneUi.Rect(28, 64, Math.min(43, pw - 28), diagramHeight), 0.68F);

        text(g, rx, 8, pw, I18n.get("hud.zalvinex.fuel", TacticalClient.fuel() / 20),
                fuel < .2F ? RED : WHITE);
        text(g, rx, 21, pw, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()),
                TacticalClient.state.health() < 35 ? RED : WHITE);
        text(g, rx, 32, pw, I18n.get("hud.zalvinex.heading", heading()), WHITE);
        NativeSceneUi.draw(g, "overlay_gunship_satellite_icon",
                new NativeSceneUi.Rect(w / 2F - 9, 8, 18, 18), .75F);

        // Weapon rows start at 42% of the height but never above y 62, so a 270-high GUI starts at
        // 113.
        int typeY = Math.max(62, Math.round(h * .42F));
        if (mode.equals("gunship")) {
            int[] slots = ResearchWeaponHud.gunshipSlots();
            // The space above the footer is split across the listed slots, with each row kept
            // 10..23 high. There are always at least three slots, so this never divides by zero.
            // For example, with h 270, footer 30 and typeY 113, 119/3 gives 39, which is capped to
            // 23.
            int rowY = Math.clamp((h - footer - typeY - 8) / slots.length, 10, 23);
            for (int row = 0; row < slots.length; row++) {
                int slot = slots[row];
                String line = "[" + key(ResearchWeaponHud.key(slot)) + "] " + ResearchWeaponHud.name(slot)
                        + "  " + ResearchWeaponHud.ammo(slot);
                text(g, rx, typeY + row * rowY, pw, line,
                        slot == selected ? gunshipReload ? AMBER : WHITE : 0xFF78877B);
                // A slot's reload time gets its own line beneath the label only when rows are at
                // least 20 apart.
                if (TacticalClient.reload(slot) > 0 && rowY >= 20) {
                    text(g, rx, typeY + row * rowY + 10, pw,
                            I18n.get("hud.zalvinex.reload_time",
                                    (int) Math.ceil(TacticalClient.reload(slot) / 20.0)), AMBER);
                }
            }
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // Warns when the camera yaw is more than 88 degrees from the mount's facing, or when
            // pitch exceeds 74 degrees either way. The pitch test applies even when the camera is
            // not a tactical unit.
            boolean gimbal = camera instanceof TacticalUnitEntity unit && Math.abs(Mth.wrapDegrees(
                    TacticalClient.yaw() - GunshipFlight.mountYaw(unit.renderFlightYaw(0F)))) > 88F
                    || Math.abs(TacticalClient.pitch()) > 74F;
            if (gimbal) text(g, 8, 54, pw, I18n.get("hud.zalvinex.gimbal_limit"), AMBER);
        } else {
            text(g, rx, typeY, pw, I18n.get("hud.zalvinex.cannon_30mm"), WHITE);
            text(g, rx, typeY + 13, pw, ResearchWeaponHud.rocketCount(), WHITE);
            text(g, rx, typeY + 26, pw, TacticalClient.rocketCooldown() > 0
                    ? I18n.get("hud.zalvinex.reload_time", (int) Math.ceil(TacticalClient.rocketCooldown() / 20.0))
                    : I18n.get("hud.zalvinex.flares_count", TacticalClient.state.flares()), WHITE);
        }
        // Below 200 fuel the warning blinks, showing for 400 ms of every 800 ms of wall-clock
        // time, in the same spot as the gimbal warning.
        if (TacticalClient.fuel() < 200 && System.currentTimeMillis() % 800 < 400) {
            text(g, 8, 54, pw, Component.translatable("hud.zalvinex.native_remote_low_fuel").getString(), RED);
        }

        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(Component.literal(controls()), Math.max(80, w - 16));
        // Lines are stacked so the last ends four pixels above the bottom edge, each centred over
        // a translucent band as tall as the footer height.
        int footerY = h - lines.size() * font.lineHeight - 4;
        g.fill(0, h - footer, w, h, 0x880C1512);
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, (w - font.width(line)) / 2, footerY, WHITE, false);
            footerY += font.lineHeight;
        }
        return true;
    }

    static String controls() {
        Options o = Minecraft.getInstance().options;
        String base = key(ResearchWeaponHud.fireKey()) + " " + Component.translatable("hud.zalvinex.native_action_fire").getString()
                + "   " + key(KillstreakKeyMappings.THERMAL) + " " + Component.translatable("hud.zalvinex.native_action_thermal").getString()
                + "   " + key(KillstreakKeyMappings.ZOOM) + " " + Component.translatable("hud.zalvinex.native_action_zoom").getString()
                + "   " + key(KillstreakKeyMappings.EXIT) + " " + Component.translatable("hud.zalvinex.native_action_exit").getString();
        // Gunship hints add the three cannon keys. Chopper hints add the rocket key plus the
        // movement, jump and sneak keys.
        return TacticalClient.state.mode().equals("gunship")
                ? base + "   " + key(KillstreakKeyMappings.WEAPON_1) + "/" + key(KillstreakKeyMappings.WEAPON_2)
                + "/" + key(KillstreakKeyMappings.WEAPON_3) + " " + Component.translatable("hud.zalvinex.native_action_weapon").getString()
                : base + "   " + key(o.keyUse) + " " + Component.translatable("hud.zalvinex.native_action_rockets").getString()
                + "   " + key(o.keyUp) + "/" + key(o.keyLeft) + "/" + key(o.keyDown) + "/" + key(o.keyRight)
                + " / " + key(o.keyJump) + " / " + key(o.keyShift);
    }

    private static void text(GuiGraphics g, int x, int y, int width, String value, int color) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, font.plainSubstrByWidth(value, width), x, y, color, false);
    }
    private static int altitude() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        return camera == null ? 0 : (int) camera.getY();
    }
    /**
     * Shifts yaw by 180 and wraps it into 0..359, so yaw 0 reads 180, yaw -90 reads 90 and yaw 180
     * reads 0.
     */
    private static int heading() { return Math.floorMod(Math.round(TacticalClient.yaw()) + 180, 360); }
    private static String key(KeyMapping mapping) { return mapping.getTranslatedKeyMessage().getString(); }
}
