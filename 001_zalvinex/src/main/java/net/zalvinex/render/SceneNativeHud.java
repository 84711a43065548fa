/*
 * Draws the remote-view HUD for the chopper and gunship modes with GuiGraphics, reading live
 * values from TacticalClient and sizes from NativeSceneUi and RemoteHudLayout. render turns the
 * mode string into a widget name and returns false, drawing nothing, when the mode is unknown or
 * that widget is not loaded. Otherwise it draws the reticle, a left and a right text column, a
 * fuel bar, a vehicle diagram, weapon status and a wrapped key-hint footer, then returns true.
 * controls builds the footer text from the current key bindings, and text clips each label to the
 * panel width.
 */
package net.zalvinex.render;

import java.util.List;
import java.util.Locale;

import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.StreakWeaponProfiles;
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

/** HUD overlay for the chopper gunner and gunship remote views. */
public final class SceneNativeHud {
    private static final int WHITE = 0xffecf0e9;
    private static final int AMBER = 0xffe1bb75;
    private static final int RED = 0xfff06363;

    private SceneNativeHud() {}

    /**
     * A fifth of the screen width, held between 66 and 110: 300 gives 66 (60 is raised), 480 gives
     * 96, and 640 gives 110 (128 is capped).
     */
    public static int panelWidth(int screenWidth) {
        return Math.max(66, Math.min(110, screenWidth / 5));
    }

    static boolean render(GuiGraphics g, String mode) {
        String name = mode.equals("chopper") ? "ApacheControls" : mode.equals("gunship") ? "GunshipControls" : "";
        // An unknown mode gives an empty name, so the method bails out before drawing anything.
        if (name.isEmpty() || NativeSceneUi.widget(name) == null) {
            return false;
        }
        int screenWidth = g.guiWidth();
        int screenHeight = g.guiHeight();
        int panelWidth = panelWidth(screenWidth);
        // The right column starts one panel width plus an 8-pixel margin in from the right edge.
        int right = screenWidth - panelWidth - 8;
        // Clamped to 0..2 so it can index the three-entry reticle, name, ammo and magazine arrays
        // below.
        int weapon = Mth.clamp(TacticalClient.state.weapon(), 0, 2);
        // Only the gunship can show the reloading reticle; the chopper always uses the 25mm slot.
        boolean reloading = mode.equals("gunship") && TacticalClient.reload(weapon) > 0;
        String slot = mode.equals("chopper") ? "Reticle25mm" : reloading ? "ReticleInactive"
            : new String[]{"Reticle25mm", "Reticle40mm", "Reticle105mm"}[weapon];
        // In chopper mode index 0 is forced, so the chopper always gets the 25mm reticle; while
        // reloading the last draw argument drops from 1 to .75.
        String reticle = reloading ? "overlay_gunship_inactive_reticle"
            : new String[]{"overlay_gunship_25mm_reticle", "overlay_gunship_40mm_reticle", "overlay_gunship_105mm_reticle"}
            [mode.equals("chopper") ? 0 : weapon];
        NativeSceneUi.draw(g, reticle, NativeSceneUi.bounds(name, slot, screenWidth, screenHeight), reloading ? .75f : 1);

        text(g, 8, 8, panelWidth, (mode.equals("chopper") ? StreakReward.CHOPPER_GUNNER : StreakReward.GUNSHIP)
            .displayName().getString(), WHITE);
        text(g, 8, 21, panelWidth, I18n.get("hud.zalvinex.altitude", altitude()), WHITE);
        text(g, 8, 32, panelWidth, I18n.get("hud.zalvinex.velocity", String.format(Locale.ROOT, "%.1f", TacticalClient.state.speed())), WHITE);
        text(g, 8, 43, panelWidth, (TacticalClient.state.thermal() ? I18n.get("hud.zalvinex.camera_thermal")
            : I18n.get("hud.zalvinex.camera_optical")) + " " + (int) TacticalClient.fov(), WHITE);

        int footerPixels = RemoteHudLayout.footerHeight(g);
        // Space left for the bar and diagram once the footer and 74 pixels of top content are
        // taken, never under 42; e.g. height 240 with a 20-pixel footer leaves 146, which the next
        // lines cap at 86.
        int available = Math.max(42, screenHeight - footerPixels - 74);
        int fuelHeight = Math.min(86, available);
        int diagramHeight = Math.min(86, available);
        var fuelFrame = new NativeSceneUi.Rect(10, 64, 12, fuelHeight);
        NativeSceneUi.draw(g, "overlay_gunship_fuelbar_frame", fuelFrame, 1);
        // Fuel is divided by 1200 and clamped to 0..1; below .2 the bar and fuel label turn red.
        float fuel = Mth.clamp(TacticalClient.fuel() / 1_200f, 0, 1);
        // The fill is inset 2 pixels inside the frame and grows up from the bottom: frame y 64,
        // height 86 and fuel .5 give a top of 64 + 2 + 82 × .5 = 107 and a bottom of 148.
        int fuelTop = Math.round(fuelFrame.y() + 2 + (fuelFrame.h() - 4) * (1 - fuel));
        g.fill(12, fuelTop, 20, Math.round(fuelFrame.y() + fuelFrame.h() - 2), fuel < .2 ? RED : WHITE);
        NativeSceneUi.draw(g, mode.equals("gunship") ? "veh_diagram_gunship_out" : "veh_diagram_choppergunner_out",
            new NativeSceneUi.Rect(28, 64, Math.min(43, panelWidth - 28), diagramHeight), .68f);

        // Shows fuel divided by 20 with integer division.
        text(g, right, 8, panelWidth, I18n.get("hud.zalvinex.fuel", TacticalClient.fuel() / 20), fuel < .2 ? RED : WHITE);
        // Hull text turns red when health is under 35.
        text(g, right, 21, panelWidth, I18n.get("hud.zalvinex.hull", TacticalClient.state.health()), TacticalClient.state.health() < 35 ? RED : WHITE);
        text(g, right, 32, panelWidth, I18n.get("hud.zalvinex.heading", heading()), WHITE);
        NativeSceneUi.draw(g, "overlay_gunship_satellite_icon",
            new NativeSceneUi.Rect(screenWidth / 2f - 9, 8, 18, 18), .75f);

        // The status block starts 42% of the way down the screen, but never above y 62.
        int statusTop = Math.max(62, Math.round(screenHeight * .42f));
        if (mode.equals("gunship")) {
            String[] names = {"25 MM", "40 MM", "105 MM"};
            for (int i = 0; i < 3; i++) {
                String line = names[i] + "  " + TacticalClient.state.ammo()[i] + "/" + StreakWeaponProfiles.MAGAZINE[i];
                // The selected weapon is white, or amber while it reloads; every other weapon is
                // grey. Rows are 23 pixels apart, so a reload line fits 10 pixels below its row.
                text(g, right, statusTop + i * 23, panelWidth, line, i == weapon ? reloading ? AMBER : WHITE : 0xff787b7b);
                // Reload ticks become whole seconds rounded up, so 21 shows as 2.
                if (TacticalClient.reload(i) > 0) {
                    text(g, right, statusTop + i * 23 + 10, panelWidth,
                        I18n.get("hud.zalvinex.reload_time", (int) Math.ceil(TacticalClient.reload(i) / 20.0)), AMBER);
                }
            }
            // Since && binds tighter than ||, the pitch test over 74 applies even when the camera
            // is not a TacticalUnitEntity; the yaw test wraps the gap to the mount yaw into
            // -180..180 before comparing it with 88.
            boolean clamped = Minecraft.getInstance().getCameraEntity() instanceof TacticalUnitEntity heli
                && Math.abs(Mth.wrapDegrees(TacticalClient.yaw() - GunshipFlight.mountYaw(heli.renderFlightYaw(0)))) > 88
                || Math.abs(TacticalClient.pitch()) > 74;
            if (clamped) {
                // Shares y 54 with the low-fuel warning, which is drawn later and so sits on top.
                text(g, 8, 54, panelWidth, I18n.get("hud.zalvinex.gimbal_limit"), AMBER);
            }
        } else {
            text(g, right, statusTop, panelWidth, I18n.get("hud.zalvinex.cannon_30mm"), WHITE);
            text(g, right, statusTop + 13, panelWidth, I18n.get("hud.zalvinex.rockets_count", TacticalClient.state.rockets()), WHITE);
            text(g, right, statusTop + 26, panelWidth, TacticalClient.rocketCooldown() > 0
                ? I18n.get("hud.zalvinex.reload_time", (int) Math.ceil(TacticalClient.rocketCooldown() / 20.0))
                : I18n.get("hud.zalvinex.flares_count", TacticalClient.state.flares()), WHITE);
        }
        // Under 200 fuel the warning blinks: it shows for 400 ms of each 800 ms cycle.
        if (TacticalClient.fuel() < 200 && System.currentTimeMillis() % 800 < 400) {
            text(g, 8, 54, panelWidth, Component.translatable("hud.zalvinex.native_remote_low_fuel").getString(), RED);
        }

        Font font = Minecraft.getInstance().font;
        // Hints wrap to the screen width minus 16 pixels, at least 80.
        List<FormattedCharSequence> controlLines = font.split(Component.literal(controls()), Math.max(80, screenWidth - 16));
        int controlsHeight = controlLines.size() * font.lineHeight + 4;
        // Lines are laid out from the bottom up, so the last wrapped line ends 4 pixels above the
        // screen's lower edge.
        int offset = screenHeight - controlsHeight;
        g.fill(0, screenHeight - footerPixels, screenWidth, screenHeight, 0x880c1512);
        for (FormattedCharSequence line : controlLines) {
            // Each wrapped line is centred on its own width.
            g.drawString(font, line, (screenWidth - font.width(line)) / 2, offset, WHITE, false);
            offset += font.lineHeight;
        }
        return true;
    }

    /** Builds the control hint line from the current key bindings. */
    static String controls() {
        Options options = Minecraft.getInstance().options;
        String text = key(options.keyAttack) + " " + Component.translatable("hud.zalvinex.native_action_fire").getString()
            + "   " + key(KillstreakKeyMappings.THERMAL) + " " + Component.translatable("hud.zalvinex.native_action_thermal").getString()
            + "   " + key(KillstreakKeyMappings.ZOOM) + " " + Component.translatable("hud.zalvinex.native_action_zoom").getString()
            + "   " + key(KillstreakKeyMappings.EXIT) + " " + Component.translatable("hud.zalvinex.native_action_exit").getString();
        // Reads the mode from the client state, not from the render argument; gunship adds the
        // three weapon-select keys.
        if (TacticalClient.state.mode().equals("gunship")) {
            return text + "   " + key(KillstreakKeyMappings.WEAPON_1) + "/" + key(KillstreakKeyMappings.WEAPON_2)
                + "/" + key(KillstreakKeyMappings.WEAPON_3) + " " + Component.translatable("hud.zalvinex.native_action_weapon").getString();
        }

        // Any other mode gets rocket fire plus the movement, jump and shift keys.
        return text + "   " + key(options.keyUse) + " " + Component.translatable("hud.zalvinex.native_action_rockets").getString()
            + "   " + key(options.keyUp) + "/" + key(options.keyLeft) + "/" + key(options.keyDown) + "/" + key(options.keyRight)
            + " / " + key(options.keyJump) + " / " + key(options.keyShift);
    }

    private static void text(GuiGraphics g, int x, int y, int maxWidth, String raw, int color) {
        Font font = Minecraft.getInstance().font;
        // Labels wider than maxWidth are cut at the width limit with no ellipsis.
        g.drawString(font, font.plainSubstrByWidth(raw, maxWidth), x, y, color, false);
    }

    private static int altitude() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // Altitude is the camera entity's Y truncated to an int, or 0 when there is no camera
        // entity.
        return camera == null ? 0 : (int) camera.getY();
    }

    private static int heading() {
        // Yaw is rounded, shifted by 180 and wrapped into 0..359: yaw 0 shows 180, yaw -90 shows
        // 90.
        return Math.floorMod(Math.round(TacticalClient.yaw()) + 180, 360);
    }

    private static String key(KeyMapping mapping) {
        return mapping.getTranslatedKeyMessage().getString();
    }
}
