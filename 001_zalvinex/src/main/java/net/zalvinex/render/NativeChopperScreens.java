/*
 * Builds two live cockpit screen textures by stacking image layers and maps the cockpit mesh's
 * materials onto them. The first call to materials() loads the layers, registers the textures and
 * binds each material to the left, center or right screen. Every later call redraws the textures,
 * at most once per two game ticks. The center screen shows a reticle and a pitch arrow, and the
 * right screen marks the nearest visible radar contact. reset() frees everything so the next call
 * loads again.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.zalvinex.universal.TacticalVisibility;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Composites the Apache cockpit screen layers into dynamic textures and maps the cockpit mesh materials onto the screens. */
public final class NativeChopperScreens {
    /**
     * Source layers stay open after loading because each redraw copies and blends from them again;
     * reset() closes them.
     */
    private static NativeImage centerBase, centerReticle, centerArrow, rightBase, rightSquare;
    /**
     * Their pixel sizes equal the center and right backgrounds, which lets a background be copied
     * straight over them on each redraw.
     */
    private static DynamicTexture center, right;
    private static ResourceLocation centerId, rightId;
    /**
     * Stays empty unless loading fully succeeds, so callers then get no substitutions at all.
     */
    private static Map<String, ResourceLocation> materials = Map.of();
    /**
     * Set even when loading fails, so a missing layer is tried and logged once rather than on
     * every call, until reset() clears it.
     */
    private static boolean loaded;
    /**
     * Long.MIN_VALUE marks that no redraw has happened yet, so the first update() always draws.
     */
    private static long lastUpdate = Long.MIN_VALUE;
    private NativeChopperScreens() {}

    /**
     * Throws when the layer name has no texture location; materials() catches this and treats it
     * as a failed load. The caller owns the returned image.
     */
    private static NativeImage read(String name) throws Exception {
        ResourceLocation location = NativeRemoteHud.screenTexture(name);
        if (location == null) throw new IllegalStateException("Missing cockpit layer " + name);
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(location)) { return NativeImage.read(stream); }
    }

    static Map<String, ResourceLocation> materials() {
        if (!loaded) {
            // Set before the work so a throw cannot cause a retry on the next call; the catch must
            // set it again because reset() clears it.
            loaded = true;
            try {
                centerBase = read("tablet_chopper_gunner_center_background"); centerReticle = read("tablet_chopper_gunner_center_reticle");
                centerArrow = read("tablet_chopper_gunner_center_arrow"); rightBase = read("tablet_chopper_gunner_right_background"); rightSquare = read("tablet_chopper_gunner_right_square");
                // Each texture starts as a blank image the size of its background; update() fills
                // it.
                center = new DynamicTexture(new NativeImage(centerBase.getWidth(), centerBase.getHeight(), false));
                right = new DynamicTexture(new NativeImage(rightBase.getWidth(), rightBase.getHeight(), false));
                // Linear filtering without mipmaps.
                center.setFilter(true, false); right.setFilter(true, false);
                TextureManager manager = Minecraft.getInstance().getTextureManager();
                centerId = manager.register("killstreak_apache_center", center);
                rightId = manager.register("killstreak_apache_right", right);
                ResourceLocation leftId = NativeRemoteHud.screenTexture("tablet_chopper_gunner_left_background");
                if (leftId == null) throw new IllegalStateException("Missing left cockpit panel");
                Map<String, ResourceLocation> bindings = new HashMap<>();
                // An unexpected role value throws, which fails the whole load: nothing is bound
                // and the screens stay unused.
                for (var entry : NativeRemoteHud.cockpitMaterials().entrySet()) bindings.put(entry.getKey(), switch (entry.getValue()) { case "left" -> leftId; case "center" -> centerId; case "right" -> rightId; default -> throw new IllegalArgumentException("Unknown Apache screen role"); });
                materials = Map.copyOf(bindings);
            } catch (Exception failure) { reset(); loaded = true; LogUtils.getLogger().warn("Original Apache screen layers unavailable; keeping the original mesh materials", failure); }
        }
        // Safe to call after a failed load, because update() returns early while the textures are
        // null.
        update();
        return materials;
    }

    private static void update() {
        Minecraft mc = Minecraft.getInstance();
        if (center == null || right == null || mc.level == null) return;
        long tick = mc.level.getGameTime();
        // Throttles redraws to every second tick; for example, after a redraw at tick 100, tick
        // 101 is skipped and tick 102 redraws. A tick earlier than the last one, such as after a
        // world change, redraws at once.
        if (lastUpdate != Long.MIN_VALUE && tick >= lastUpdate && tick - lastUpdate < 2L) return;
        lastUpdate = tick;
        NativeImage image = center.getPixels(), r = right.getPixels();
        if (image == null || r == null) return;
        // Copying the backgrounds back first stops the previous arrow and marker positions from
        // piling up.
        image.copyFrom(centerBase); r.copyFrom(rightBase);
        composite(image, centerReticle, 0, 0);
        // Pitch is clamped to ±75 and moves the arrow up to 30% of the height from the middle; for
        // example, with height 512 and pitch 37.5, 256 + 0.5 × 512 × 0.3 = 332.8, which rounds to
        // 333.
        int pointerY = Math.round(centerBase.getHeight() * 0.5f + Mth.clamp(TacticalClient.pitch(), -75f, 75f) / 75f * centerBase.getHeight() * 0.30f);
        composite(image, centerArrow, 30, pointerY - centerArrow.getHeight() / 2);

        Entity camera = mc.getCameraEntity();
        // Contacts come as a flat array in groups of four; the first three values are coordinates
        // in tenths of a block, and the fourth is not read here.
        int[] contacts = TacticalClient.radar.contacts();
        Vec3 nearest = null; double distance = Double.MAX_VALUE;
        if (camera != null && !TacticalClient.radar.jammed()) {
            // The i + 3 bound drops a trailing group with fewer than four values.
            for (int i = 0; i + 3 < contacts.length; i += 4) {
                Vec3 point = new Vec3(contacts[i] / 10.0, contacts[i + 1] / 10.0, contacts[i + 2] / 10.0);
                double d = point.distanceToSqr(camera.position());
                // Only contacts that pass the visibility check can win, and squared distance keeps
                // the same order as true distance.
                if (d < distance && TacticalVisibility.pointVisible(point)) { distance = d; nearest = point; }
            }
        }
        if (nearest != null && camera != null) {
            Vec3 offset = nearest.subtract(camera.position());
            // Both axes come from yaw alone, with pitch 0, so the offset is projected onto the
            // horizontal plane around the view heading.
            Vec3 forward = Vec3.directionFromRotation(0, TacticalClient.yaw());
            Vec3 side = Vec3.directionFromRotation(0, TacticalClient.yaw() + 90f);
            float rx = (float) offset.dot(side) / 192f;
            // Negated so a contact ahead of the view moves the marker up the panel; dividing by
            // 192 turns 192 blocks into 1.0.
            float ry = (float) -offset.dot(forward) / 192f;
            float length = (float) Math.sqrt(rx * rx + ry * ry);
            // Keeps direction but caps the radius at 0.85; for example, (0.9, 0) becomes (0.85,
            // 0).
            if (length > 0.85f) { rx *= 0.85f / length; ry *= 0.85f / length; }
            // The radar centre sits at half the width and 42% of the height, with 0.32 of the
            // panel per unit; half the square's size is subtracted so the square is centred on the
            // point.
            int local = Math.round(rightBase.getWidth() * 0.5f + rx * rightBase.getWidth() * 0.32f - rightSquare.getWidth() / 2f);
            int localY = Math.round(rightBase.getHeight() * 0.42f + ry * rightBase.getHeight() * 0.32f - rightSquare.getHeight() / 2f);
            composite(r, rightSquare, local, localY);
        }
        // Sends the edited pixels to the GPU; without it the screens would keep showing the old
        // image.
        center.upload(); right.upload();
    }

    /**
     * Blends source over target with straight alpha and integer rounding. Pixels outside the
     * target are clipped, and fully transparent source pixels are skipped. For example, source
     * alpha 128 with colour 200 over opaque black gives alpha 128 + (255 × 127 + 127) / 255 = 255
     * and colour (25600 + 127) / 255 = 100. The shift loop covers the three colour bytes, and
     * alpha is kept in the top byte.
     */
    private static void composite(NativeImage target, NativeImage source, int x, int y) {
        for (int sy = 0; sy < source.getHeight(); sy++) for (int sx = 0; sx < source.getWidth(); sx++) {
            int tx = x + sx, ty = y + sy;
            if (tx < 0 || ty < 0 || tx >= target.getWidth() || ty >= target.getHeight()) continue;
            int s = source.getPixelRGBA(sx, sy), sa = s >>> 24; if (sa == 0) continue;
            int d = target.getPixelRGBA(tx, ty), da = d >>> 24, a = sa + (da * (255 - sa) + 127) / 255;
            int result = a << 24;
            for (int shift = 0; shift <= 16; shift += 8) {
                int sc = s >>> shift & 0xff, dc = d >>> shift & 0xff;
                int c = (sc * sa + (dc * da * (255 - sa) + 127) / 255 + a / 2) / Math.max(1, a);
                result |= Mth.clamp(c, 0, 255) << shift;
            }
            target.setPixelRGBA(tx, ty, result);
        }
    }

    /**
     * A texture that was registered is released through the texture manager. One that was created
     * but never registered, after a partial load, is closed directly.
     */
    static void reset() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        if (centerId != null) manager.release(centerId); else if (center != null) center.close();
        if (rightId != null) manager.release(rightId); else if (right != null) right.close();
        for (NativeImage image : new NativeImage[]{centerBase, centerReticle, centerArrow, rightBase, rightSquare}) if (image != null) image.close();
        centerBase = centerReticle = centerArrow = rightBase = rightSquare = null; center = right = null; centerId = rightId = null;
        materials = Map.of();
        loaded = false; lastUpdate = Long.MIN_VALUE;
    }
}
