/*
 * Positions a caption on the remote chopper or gunship HUD. The caption sits above a footer whose
 * height comes from wrapping the control hints. It is moved upward until it clears every box
 * reserved by the optional integration. Overlap tests keep a 4-pixel gap.
 */
package net.zalvinex.render;

import java.util.List;

import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class RemoteHudLayout {
    public record Box(int x, int y, int w, int h) {
        boolean overlaps(Box other) {
            // Boxes count as overlapping when they are closer than 4 pixels on both axes, so
            // touching or nearly touching rectangles are still rejected.
            return x < other.x + other.w + 4 && x + w + 4 > other.x
                            && y < other.y + other.h + 4 && y + h + 4 > other.y;
        }
    }

    private RemoteHudLayout() {
    }

    public static boolean active() {
        return TacticalClient.remote() && (TacticalClient.state.mode().equals("chopper")
                        || TacticalClient.state.mode().equals("gunship"));
    }

    static int footerHeight(GuiGraphics gui) {
        Font font = Minecraft.getInstance().font;
        // Footer height is the wrapped line count times the line height, plus 8; for example, two
        // lines of 9 px give 26. The wrap width never drops below 80.
        return font.split(Component.literal(SceneNativeHud.controls()),
                        Math.max(80, gui.guiWidth() - 16)).size() * font.lineHeight + 8;
    }

    public static int captionY(GuiGraphics gui, int width, int height) {
        int left = (gui.guiWidth() - width) / 2;
        int bottom = gui.guiHeight() - footerHeight(gui) - 7;
        List<Box> reserved = OptionalClientIntegrations.gdHudReservations(gui);
        // Scans upward one pixel at a time, from just above the footer to y 25, and takes the
        // first spot that clears every reservation.
        for (int y = bottom - height; y >= 25; y--) {
            Box candidate = new Box(left, y, width, height);
            if (reserved.stream().noneMatch(candidate::overlaps)) {
                return y;
            }
        }
        // If no spot is clear, falls back to 18% of the screen height, for example 43 on a
        // 240-high screen. This is kept between 8 and the footer-limited start.
        return Mth.clamp(Math.round(gui.guiHeight() * 0.18F), 8,
                        Math.max(8, bottom - height));
    }
}
