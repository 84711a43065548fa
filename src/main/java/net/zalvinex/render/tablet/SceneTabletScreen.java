/*
 * Keeps the tablet page of the streak activation scene as two images. content is the image that
 * paint() or TabletTargeting.paint draws into. surface is the registered texture that upload()
 * fills from content through TabletDisplayMaterial.prepare, using the shader-pack flag.
 * materials() picks between the targeting view, a held confirmed page and the activation sequence,
 * repainting only when the reward, sequence or frame changes and re-uploading alone when the
 * shader-pack state flips. begin() and holdMap() steer this cache from outside, and reset() frees
 * every image.
 */
package net.zalvinex.render.tablet;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.zalvinex.render.NativeSceneUi;
import net.zalvinex.render.StreakPresentation;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.StreakTimings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Paints the streak activation tablet page, or the targeting view, into a dynamic texture. */
public final class SceneTabletScreen {
    public static final int WIDTH = 768;
    public static final int HEIGHT = 524;

    private static DynamicTexture surface;
    private static ResourceLocation location;
    private static String lastReward = "";
    /**
     * Holds the last painted sequence name, or targeting for the targeting view.
     */
    private static String lastPhase = "";
    private static int lastFrame = -1;
    private static NativeImage content;
    private static boolean lastShaderPack;
    /**
     * Icons are cached per reward; read failures are not stored, so they are retried.
     */
    private static final Map<String, NativeImage> icons = new HashMap<>();
    /**
     * The reward whose confirmed page is frozen; empty means none.
     */
    private static String heldMap = "";
    /**
     * The targeting revision last painted; a new revision repaints even within the same frame.
     */
    private static long lastRevision = -1L;

    private SceneTabletScreen() {
    }

    /** Returns the live tablet-page texture for this frame. */
    public static Map<String, ResourceLocation> materials(String reward) {
        if (surface == null) {
            content = new NativeImage(WIDTH, HEIGHT, false);
            content.fillRect(0, 0, WIDTH, HEIGHT, 0xFF101411);
            surface = new DynamicTexture(new NativeImage(WIDTH, HEIGHT, false));
            surface.setFilter(true, false);
            location = Minecraft.getInstance().getTextureManager()
                    .register("mwii_native_tablet", surface);
        }
        boolean shaderPack = OptionalShaderCompat.shaderPackActive();
        // A shader-pack toggle triggers a re-upload from the existing content, because upload
        // passes the flag to prepare.
        boolean displayChanged = shaderPack != lastShaderPack;
        lastShaderPack = shaderPack;
        boolean targeting = TabletTargeting.active() && TabletTargeting.reward().equals(reward);
        // Elapsed time comes from targeting if it is active for this reward, otherwise from the
        // presentation when it shows this reward, and otherwise is 0.
        float elapsed = targeting ? TabletTargeting.elapsed()
                : StreakPresentation.currentReward().equals(reward) ? StreakPresentation.elapsed() : 0.0f;
        String stage = targeting ? "targeting" : StreakPresentation.currentStage();
        // A held confirmed page is returned as it is, and is re-uploaded only after a shader-pack
        // change.
        if (stage.equals("confirmed") && heldMap.equals(reward)) {
            if (displayChanged) {
                upload();
            }
            return Map.of("m/offhand_vm_tablet_image_ui", location);
        }
        if (targeting) {
            // Runs at 22 frames per 20 ticks, so an elapsed time of 10 gives frame 11.
            int frame = (int) (elapsed / 20.0f * 22.0f);
            long revision = TabletTargeting.revision();
            if (!reward.equals(lastReward) || !lastPhase.equals("targeting")
                    || lastFrame != frame || lastRevision != revision) {
                lastReward = reward;
                lastPhase = "targeting";
                lastFrame = frame;
                lastRevision = revision;
                TabletTargeting.paint(content);
                upload();
            } else if (displayChanged) {
                upload();
            }
            return Map.of("m/offhand_vm_tablet_image_ui", location);
        }
        float contentElapsed = stage.equals("call")
                ? Math.max(0.0f, elapsed - StreakTimings.remoteTabletOffset(reward)) : elapsed;
        // The mgb reward always uses TacticalNuke. Otherwise exit gives Inactive, confirmed gives
        // Activate, call with at least 3 of content time gives Activate2, and anything else gives
        // Idle.
        String sequence = reward.equals("mgb") ? "TacticalNuke" : stage.equals("exit")
                ? "Inactive" : stage.equals("confirmed") ? "Activate"
                : stage.equals("call") && contentElapsed >= 3.0f ? "Activate2" : "Idle";
        // Activate2 restarts its clock at 3: a call with elapsed 10 and offset 4 gives content 6
        // and ticks 3.
        float ticks = sequence.equals("Activate2") ? Math.max(0.0f, contentElapsed - 3.0f) : contentElapsed;
        if (TacticalClient.radar.jammed()) {
            // Jamming overrides the sequence after ticks is chosen, so EMPStart keeps the clock of
            // the replaced sequence.
            sequence = "EMPStart";
        }
        int frame = (int) (ticks / 20.0f * 22.0f);
        if (!reward.equals(lastReward) || !sequence.equals(lastPhase) || frame != lastFrame) {
            lastReward = reward;
            lastPhase = sequence;
            lastFrame = frame;
            // paint() uploads by itself, so this branch needs no separate upload.
            paint(reward, sequence, ticks, frame, stage);
        } else if (displayChanged) {
            upload();
        }
        return Map.of("m/offhand_vm_tablet_image_ui", location);
    }

    /** Forces a repaint and drops the held page unless it is confirmed for the same reward. */
    public static void begin(String reward, String phase) {
        // Clearing the last-painted keys forces the next materials() call to repaint.
        lastPhase = "";
        lastReward = "";
        lastFrame = -1;
        lastRevision = -1L;
        // The held page survives only a confirmed restart of the same reward.
        if (!phase.equals("confirmed") || !reward.equals(heldMap)) {
            heldMap = "";
        }
    }

    /** Keeps the current page unchanged while this reward stays in the confirmed stage. */
    public static void holdMap(String reward) {
        heldMap = reward;
    }

    /** Reads and caches the streak icon for a reward; null if it cannot be read. */
    public static NativeImage icon(String reward) {
        // computeIfAbsent does not store a null result, so a missing icon is read again on each
        // call.
        return icons.computeIfAbsent(reward, id -> {
            try (InputStream input = Minecraft.getInstance().getResourceManager().open(
                    ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/gui/streaks/" + id + ".png"))) {
                return NativeImage.read(input);
            } catch (Exception ignored) {
                return null;
            }
        });
    }

    private static void paint(String reward, String sequence, float ticks, int frame, String stage) {
        NativeImage image = content;
        // There is nothing to paint before materials() creates content or after reset().
        if (image == null) {
            return;
        }
        image.fillRect(0, 0, WIDTH, HEIGHT, 0xFF101411);
        float elapsedMs = ticks * 50.0f;
        TabletCanvas canvas = new TabletCanvas(image);
        for (NativeSceneUi.Layer layer : NativeSceneUi.layers("StreakActivationTablet", sequence, elapsedMs,
                WIDTH, HEIGHT, reward.equals("mgb"))) {
            NativeImage pixels = NativeSceneUi.pixels(layer.image());
            // Layers whose image cannot be found are skipped.
            if (pixels == null) {
                continue;
            }
            canvas.image(pixels, layer.rect(), layer.alpha(), layer.rotation(), layer.scale(),
                    layer.sprite() ? Math.floorMod(frame, 20) : -1);
        }
        NativeImage streakImage = icon(reward);
        NativeSceneUi.Layer streakLayer = NativeSceneUi.state("StreakActivationTablet", "StreakImage",
                sequence, elapsedMs, WIDTH, HEIGHT);
        if (streakImage != null && streakLayer != null) {
            canvas.image(streakImage, streakLayer.rect(), streakLayer.alpha(), streakLayer.rotation(),
                    streakLayer.scale(), -1);
        }
        NativeSceneUi.tabletText(canvas, "Title", Component.translatable("streak.zalvinex." + reward),
                sequence, elapsedMs, WIDTH, HEIGHT);
        NativeSceneUi.tabletText(canvas, "ButtonLabel", Component.translatable(reward.equals("mgb")
                ? "screen.zalvinex.tablet.launch_nuke" : "screen.zalvinex.tablet.activate"),
                sequence, elapsedMs, WIDTH, HEIGHT);
        if (reward.equals("mgb")) {
            NativeSceneUi.tabletText(canvas, "KillstreakDescription",
                    Component.translatable("screen.zalvinex.tablet.nuke_description"),
                    sequence, elapsedMs, WIDTH, HEIGHT);
            // The numpad labels fill NumpadText1 through NumpadText5 in this fixed order.
            String[] digits = {"1", "3", "2", "6", "7"};
            for (int index = 0; index < digits.length; index++) {
                NativeSceneUi.tabletText(canvas, "NumpadText" + (index + 1), Component.literal(digits[index]),
                        sequence, elapsedMs, WIDTH, HEIGHT);
            }
        }
        if (stage.equals("exit")) {
            // Exit fade progress is ticks divided by the reward's exit length, which is kept at
            // least 1 so the division never divides by zero.
            float progress = Mth.clamp(ticks / Math.max(1, StreakTimings.exit(reward)), 0.0f, 1.0f);
            // power = 1 − smoothstep(progress): a progress of 0 gives 1, 0.5 gives 0.5 and 1 gives
            // 0.
            float power = 1.0f - progress * progress * (3.0f - 2.0f * progress);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int packed = image.getPixelRGBA(x, y);
                    int darkened = 0xFF000000;
                    // Scales the three low bytes by power and forces the top byte to 0xFF.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        darkened |= Math.round((packed >>> shift & 0xFF) * power) << shift;
                    }
                    image.setPixelRGBA(x, y, darkened);
                }
            }
        }
        upload();
    }

    private static void upload() {
        // Runs after every content change and on shader-pack flips, using the stored flag.
        TabletDisplayMaterial.prepare(content, surface.getPixels(), lastShaderPack);
        surface.upload();
    }

    public static void reset() {
        if (location != null) {
            // A registered surface is released through the texture manager and an unregistered one
            // is closed directly; content and the cached icons are closed below.
            Minecraft.getInstance().getTextureManager().release(location);
        } else if (surface != null) {
            surface.close();
        }
        if (content != null) {
            content.close();
        }
        content = null;
        surface = null;
        location = null;
        icons.values().forEach(NativeImage::close);
        icons.clear();
        heldMap = "";
        lastPhase = "";
        lastReward = "";
        lastFrame = -1;
        lastRevision = -1L;
        lastShaderPack = false;
    }
}
