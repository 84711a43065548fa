/*
 * Decides where remote-camera text sits in chopper and gunship views so that it avoids HUD regions
 * reserved by the optional integration and by the aircraft renderer. Caption width and height come
 * from those reserved boxes, the footer height and the instrument size. placePanel tries a
 * preferred rectangle as given, and if that collides it searches candidate spots beside each
 * reserved area. Every collision test goes through Box.overlaps.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;

import net.zalvinex.render.compat.OptionalClientIntegrations;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Places remote-camera captions and panels clear of reserved HUD areas. */
public final class RemoteHudLayout {
    private RemoteHudLayout() {}

    /**
     * True only for a remote session whose mode is chopper or gunship.
     */
    public static boolean active() {
        return TacticalClient.remote() && (TacticalClient.state.mode().equals("chopper")
                || TacticalClient.state.mode().equals("gunship"));
    }

    /**
     * Zero when the aircraft HUD handles the mode. Otherwise it is the wrapped control hint's
     * height, one font line per row plus eight pixels, which is the strip SceneNativeHud fills at
     * the bottom of the screen.
     */
    static int footerHeight(GuiGraphics graphics) {
        if (AircraftHudRenderer.available(TacticalClient.state.mode())) return 0;
        Font font = Minecraft.getInstance().font;
        return font.split(Component.literal(SceneNativeHud.controls()),
                        Math.max(80, graphics.guiWidth() - 16)).size() * font.lineHeight + 8;
    }

    /**
     * The caption takes 60% of the screen width, narrowed so an instrument column fits on each
     * side, and is never below 80. On a 480x270 GUI with the aircraft HUD present, the instrument
     * is round(536*270/1080)=134, so the result is min(288, 480-268)=212.
     */
    public static int captionWidth(GuiGraphics graphics) {
        int instrument = AircraftHudRenderer.available(TacticalClient.state.mode())
                ? Math.max(12, Math.round(536 * graphics.guiHeight() / 1080F))
                : SceneNativeHud.panelWidth(graphics.guiWidth()) + 16;
        return Math.max(80, Math.min(Math.round(graphics.guiWidth() * 0.60F),
                graphics.guiWidth() - instrument * 2));
    }

    public static int captionY(GuiGraphics graphics, int width, int height) {
        int x = (graphics.guiWidth() - width) / 2;
        int bottom = graphics.guiHeight() - footerHeight(graphics) - 7;
        List<Box> instruments = new ArrayList<>(OptionalClientIntegrations.gdHudReservations(graphics));
        instruments.addAll(AircraftHudRenderer.reservations(graphics));
        // Scans upward one pixel at a time from just above the footer and takes the lowest centred
        // row that clears every reservation, stopping at y 25.
        for (int y = bottom - height; y >= 25; y--) {
            Box candidate = new Box(x, y, width, height);
            if (instruments.stream().noneMatch(candidate::overlaps)) return y;
        }
        // If no row fits, the caption falls back to 18% of the screen height, for example 49 on a
        // 270-high GUI, kept between 8 and the lowest start above the footer.
        return Mth.clamp(Math.round(graphics.guiHeight() * 0.18F), 8, Math.max(8, bottom - height));
    }

    /**
     * Candidates are every pairing of the collected x and y values. The one with the least padded
     * overlap wins, and ties go to the spot nearest the preferred origin.
     */
    static NativeSceneUi.Rect placePanel(GuiGraphics graphics, NativeSceneUi.Rect preferred, List<Box> instruments) {
        int margin = Math.max(4, Math.round(graphics.guiHeight() * 0.012F));
        int width = Math.max(1, Math.min(Math.round(preferred.w()), graphics.guiWidth() - margin * 2));
        int height = Math.max(1, Math.min(Math.round(preferred.h()), graphics.guiHeight() - margin * 2));
        int maxX = Math.max(margin, graphics.guiWidth() - margin - width);
        int maxY = Math.max(margin, graphics.guiHeight() - margin - height);
        int initialX = Mth.clamp(Math.round(preferred.x()), margin, maxX);
        int initialY = Mth.clamp(Math.round(preferred.y()), margin, maxY);
        // The aim square is the smaller of 52% of the height and 70% of the width. Candidates
        // touching it are skipped outright, so if all of them do, the clamped preferred spot is
        // returned.
        int aimSize = Math.round(Math.min(graphics.guiHeight() * 0.52F, graphics.guiWidth() * 0.70F));
        Box aim = new Box((graphics.guiWidth() - aimSize) / 2, (graphics.guiHeight() - aimSize) / 2, aimSize, aimSize);
        List<Box> reserved = new ArrayList<>(OptionalClientIntegrations.gdHudReservations(graphics));
        reserved.addAll(instruments);
        reserved.add(aim);
        Box initial = new Box(initialX, initialY, width, height);
        if (reserved.stream().noneMatch(initial::overlaps)) {
            return new NativeSceneUi.Rect(initial.x, initial.y, initial.w, initial.h);
        }

        List<Integer> xs = new ArrayList<>(List.of(initialX, margin, maxX));
        List<Integer> ys = new ArrayList<>(List.of(initialY, margin, maxY));
        for (Box area : reserved) {
            // Each reserved area adds positions just left of, right of, above and below it with a
            // six-pixel gap, clamped to the margins.
            xs.add(Mth.clamp(area.x - width - 6, margin, maxX));
            xs.add(Mth.clamp(area.x + area.w + 6, margin, maxX));
            ys.add(Mth.clamp(area.y - height - 6, margin, maxY));
            ys.add(Mth.clamp(area.y + area.h + 6, margin, maxY));
        }
        Box best = new Box(initialX, initialY, width, height);
        long leastOverlap = Long.MAX_VALUE;
        long nearest = Long.MAX_VALUE;
        for (int x : xs) for (int y : ys) {
            Box candidate = new Box(x, y, width, height);
            if (candidate.overlaps(aim)) continue;
            long overlap = 0;
            for (Box area : reserved) {
                overlap += (long) Math.max(0, Math.min(x + width + 4, area.x + area.w + 4) - Math.max(x, area.x))
                        * Math.max(0, Math.min(y + height + 4, area.y + area.h + 4) - Math.max(y, area.y));
            }
            long distance = (long) (x - initialX) * (x - initialX) + (long) (y - initialY) * (y - initialY);
            if (overlap < leastOverlap || (overlap == leastOverlap && distance < nearest)) {
                best = candidate;
                leastOverlap = overlap;
                nearest = distance;
            }
        }
        return new NativeSceneUi.Rect(best.x, best.y, best.w, best.h);
    }

    public record Box(int x, int y, int w, int h) {
        /**
         * Boxes count as clear only when separated by at least four pixels on some axis.
         */
        boolean overlaps(Box other) {
            return x < other.x + other.w + 4 && x + w + 4 > other.x
                    && y < other.y + other.h + 4 && y + h + 4 > other.y;
        }
    }
}
