/*
 * Builds three live cockpit screen textures (left, center and right) and maps cockpit material
 * names to them. The first materials() call reads six source layers, creates blank 256, 512 and
 * 256 pixel canvases, registers them with the texture manager and binds each material to one of
 * them. Every call then runs update, which redraws at most once per two game ticks. A redraw picks
 * a phase, clears the canvases to opaque black, blends layers in either by animated widget state
 * or as static full-frame images, and uploads the result. reset frees everything and clears the
 * shared static state, so the next materials() call loads again.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class NativeChopperScreens {
    /**
     * Source layers read from resources; this class owns them and closes them in reset.
     */
    private static NativeImage leftBase, centerBase, centerReticle, centerArrow, rightBase, rightSquare;
    private static DynamicTexture left, center, right;
    private static ResourceLocation leftId, centerId, rightId;
    /**
     * Stays empty after a failed load, so callers then get no material bindings.
     */
    private static Map<String, ResourceLocation> materials = Map.of();
    private static boolean loaded;
    /**
     * Long.MIN_VALUE in lastUpdate means never drawn; started times looping animations, while
     * phaseStarted times the current phase.
     */
    private static long lastUpdate = Long.MIN_VALUE, started, phaseStarted;
    private static String phase = "Normal";
    private NativeChopperScreens() {}

    private static NativeImage read(String name) throws Exception {
        ResourceLocation id = NativeRemoteHud.screenTexture(name);
        if (id == null) throw new IllegalStateException("Missing cockpit layer " + name);
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(id)) { return NativeImage.read(in); }
    }

    static Map<String, ResourceLocation> materials() {
        if (!loaded) {
            loaded = true;
            // Any failure, including a partial load, frees what was built, and loaded is then set
            // again so the load is not retried until reset is called.
            try {
                centerBase = read("tablet_chopper_gunner_center_background"); centerReticle = read("tablet_chopper_gunner_center_reticle");
                leftBase = read("tablet_chopper_gunner_left_background"); centerArrow = read("tablet_chopper_gunner_center_arrow");
                rightBase = read("tablet_chopper_gunner_right_background"); rightSquare = read("tablet_chopper_gunner_right_square");
                // These sizes must match the full-canvas fills and Rects used in update.
                left = new DynamicTexture(new NativeImage(256, 256, false)); center = new DynamicTexture(new NativeImage(512, 512, false)); right = new DynamicTexture(new NativeImage(256, 256, false));
                left.setFilter(true, false); center.setFilter(true, false); right.setFilter(true, false);
                TextureManager manager = Minecraft.getInstance().getTextureManager(); leftId = manager.register("killstreak_apache_left", left); centerId = manager.register("killstreak_apache_center", center); rightId = manager.register("killstreak_apache_right", right);
                started = phaseStarted = Util.getMillis(); Map<String, ResourceLocation> bindings = new HashMap<>();
                // A role other than left, center or right throws, which sends the whole load to
                // the failure path.
                for (Map.Entry<String, String> entry : NativeRemoteHud.cockpitMaterials().entrySet()) bindings.put(entry.getKey(), switch (entry.getValue()) { case "left" -> leftId; case "center" -> centerId; case "right" -> rightId; default -> throw new IllegalArgumentException("Unknown Apache screen role"); });
                materials = Map.copyOf(bindings);
            } catch (Exception failure) { reset(); loaded = true; LogUtils.getLogger().warn("Original Apache screen layers unavailable; keeping the original mesh materials", failure); }
        }
        update(); return materials;
    }

    private static void update() {
        Minecraft mc = Minecraft.getInstance();
        if (left == null || center == null || right == null || mc.level == null) return;
        long tick = mc.level.getGameTime();
        // Redraw throttle: with lastUpdate 100, tick 101 is skipped and tick 102 redraws; a tick
        // lower than lastUpdate always redraws.
        if (lastUpdate != Long.MIN_VALUE && tick >= lastUpdate && tick - lastUpdate < 2) return;
        lastUpdate = tick; NativeImage l = left.getPixels(), image = center.getPixels(), r = right.getPixels(); if (l == null || image == null || r == null) return;
        // Crashing wins over the exit stage, which hides the screens.
        long now = Util.getMillis(); String next = AircraftCrashClient.active() ? "Crashing" : StreakPresentation.currentStage().equals("exit") ? "Hide" : "Normal";
        // A new phase restarts its clock, so draw samples its states from time zero.
        if (!next.equals(phase)) { phase = next; phaseStarted = now; }
        // Clearing is needed on every redraw because composite blends onto whatever pixels are
        // already there.
        l.fillRect(0,0,256,256,0xFF000000); image.fillRect(0,0,512,512,0xFF000000); r.fillRect(0,0,256,256,0xFF000000);
        // Base layers are skipped while the screens are hidden.
        if (!phase.equals("Hide")) {
            composite(l, leftBase, new NativeSceneUi.Layer("", new NativeSceneUi.Rect(0,0,256,256), 1, 0, 1, false));
            composite(image, centerBase, new NativeSceneUi.Layer("", new NativeSceneUi.Rect(0,0,512,512), 1, 0, 1, false));
        }
        // The left screen only ever gets its base layer; when ApacheScreen02 is absent the center
        // and right screens fall back to static full-frame layers.
        if (NativeSceneUi.widget("ApacheScreen02") != null) {
            draw(image, centerReticle, "ApacheScreen02", "ScreenOverlay", "OverlayRotation", now); draw(image, centerArrow, "ApacheScreen02", "Arrow", "OverlayRotation", now);
            draw(r, rightBase, "ApacheScreen03", "Screen", "", now); draw(r, rightSquare, "ApacheScreen03", "FlashBlock", "FlashLoop", now);
        } else if (!phase.equals("Hide")) {
            composite(image, centerReticle, new NativeSceneUi.Layer("", new NativeSceneUi.Rect(0,0,512,512), 1, 0, 1, false));
            composite(r, rightBase, new NativeSceneUi.Layer("", new NativeSceneUi.Rect(0,0,256,256), 1, 0, 1, false));
        }
        left.upload(); center.upload(); right.upload();
    }

    private static void draw(NativeImage target, NativeImage source, String widget, String field, String loop, long now) {
        // If the widget has no state for this field in the current phase, the layer is not drawn.
        NativeSceneUi.Layer normal = NativeSceneUi.state(widget, field, phase, now - phaseStarted, target.getWidth(), target.getHeight());
        if (normal == null) return;
        // Loop time wraps by the sequence length, with 1000 passed as the third argument and
        // Math.max guarding against modulo by zero; for example, 2500 ms since start with a length
        // of 1000 samples the loop at 500.
        NativeSceneUi.Layer motion = loop.isEmpty() ? normal : NativeSceneUi.state(widget, field, loop, (now - started) % Math.max(1, NativeSceneUi.sequenceLength(widget, loop, 1000)), target.getWidth(), target.getHeight());
        if (motion == null) motion = normal;
        // Placement, rotation and scale come from the loop state, while alpha is the phase alpha
        // times the loop alpha.
        composite(target, source, new NativeSceneUi.Layer("", motion.rect(), normal.alpha() * (loop.isEmpty() ? 1 : motion.alpha()), motion.rotation(), motion.scale(), false));
    }

    private static void composite(NativeImage target, NativeImage source, NativeSceneUi.Layer layer) {
        // Zero alpha or a non-positive scaled size draws nothing.
        if (layer.alpha() <= 0) return; NativeSceneUi.Rect box = layer.rect();
        double angle = Math.toRadians(layer.rotation()), cos = Math.cos(angle), sin = Math.sin(angle);
        float width = box.w() * layer.scale(), height = box.h() * layer.scale(); if (width <= 0 || height <= 0) return;
        // Half the scaled diagonal bounds the box under any rotation, so only that square, clipped
        // to the target, is scanned.
        double cx = box.x() + box.w() / 2, cy = box.y() + box.h() / 2, radius = Math.sqrt(width * width + height * height) / 2;
        int left = Math.max(0, (int) Math.floor(cx - radius)), top = Math.max(0, (int) Math.floor(cy - radius)), right = Math.min(target.getWidth(), (int) Math.ceil(cx + radius)), bottom = Math.min(target.getHeight(), (int) Math.ceil(cy + radius));
        for (int ty = top; ty < bottom; ty++) for (int tx = left; tx < right; tx++) {
            // Each target pixel centre is rotated back into box space and scaled to 0..1 across
            // the scaled box, then sampled by nearest neighbour; the box centre maps to the
            // source's middle pixel.
            double x = tx + .5 - cx, y = ty + .5 - cy; int sx = (int) Math.floor(((x * cos + y * sin) / width + .5) * source.getWidth()), sy = (int) Math.floor(((-x * sin + y * cos) / height + .5) * source.getHeight());
            if (sx < 0 || sy < 0 || sx >= source.getWidth() || sy >= source.getHeight()) continue;
            int s = source.getPixelRGBA(sx, sy), sa = Math.round((s >>> 24) * layer.alpha()); if (sa == 0) continue;
            // Source-over alpha with rounding: sa 128 over da 255 gives a = 128 + 127 = 255.
            int d = target.getPixelRGBA(tx, ty), da = d >>> 24, a = sa + (da * (255 - sa) + 127) / 255, result = a << 24;
            for (int shift = 0; shift <= 16; shift += 8) {
                // Blends the three colour channels without premultiplication, dividing by the
                // output alpha with rounding; Math.max avoids dividing by zero.
                int sc = (s >>> shift) & 255, dc = (d >>> shift) & 255, c = (sc * sa + (dc * da * (255 - sa) + 127) / 255 + a / 2) / Math.max(1, a);
                result |= Mth.clamp(c, 0, 255) << shift;
            }
            target.setPixelRGBA(tx, ty, result);
        }
    }

    static void reset() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        // A registered texture is released through the manager; one that was created but never
        // registered is closed directly.
        if (leftId != null) manager.release(leftId); else if (left != null) left.close();
        if (centerId != null) manager.release(centerId); else if (center != null) center.close();
        if (rightId != null) manager.release(rightId); else if (right != null) right.close();
        for (NativeImage image : new NativeImage[] { leftBase, centerBase, centerReticle, centerArrow, rightBase, rightSquare }) if (image != null) image.close();
        // Returns every field to its initial value so the next materials() call reloads from
        // scratch.
        rightSquare = rightBase = centerArrow = centerReticle = centerBase = leftBase = null; right = center = left = null; rightId = centerId = leftId = null; materials = Map.of(); loaded = false; lastUpdate = Long.MIN_VALUE; phaseStarted = started = 0; phase = "Normal";
    }
}
