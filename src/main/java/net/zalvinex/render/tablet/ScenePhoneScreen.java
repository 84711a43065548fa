/*
 * Paints the phone page of the streak activation scene into one 300×525 texture that is registered
 * on first use. materials() repaints and re-uploads only when the frame index, the reward or the
 * language changes. paint() stacks the scene layers, the reward icon, the button, the title and
 * the localized text, then covers everything in black while the radar is jammed. Labels load once
 * from a JSON resource, and reset() frees the texture and clears all cached state.
 */
package net.zalvinex.render.tablet;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.util.Locale;
import java.util.Map;

import net.zalvinex.render.NativeSceneUi;
import net.zalvinex.render.TacticalClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Renders the streak activation phone screen into a dynamic texture. */
public final class ScenePhoneScreen {
    private static final int WIDTH = 300;
    private static final int HEIGHT = 525;

    private static DynamicTexture surface;
    private static ResourceLocation location;
    private static String reward = "";
    private static String locale = "";
    /**
     * The value -1 forces a repaint on the first call after reset.
     */
    private static int frame = -1;
    /**
     * Lazily loaded label array; it becomes an empty array after a read failure.
     */
    private static JsonArray labels;

    private ScenePhoneScreen() {
    }

    public static Map<String, ResourceLocation> materials(String selectedReward, float elapsed) {
        Minecraft client = Minecraft.getInstance();
        String selectedLocale = client.getLanguageManager().getSelected();
        // Runs at 30 frames per 20 ticks of elapsed time, so 10 ticks give frame 15.
        int nextFrame = (int) (elapsed / 20.0f * 30.0f);
        if (surface == null) {
            surface = new DynamicTexture(new NativeImage(WIDTH, HEIGHT, false));
            surface.setFilter(true, false);
            location = client.getTextureManager().register("mwii_native_phone", surface);
        }
        if (nextFrame != frame || !selectedReward.equals(reward) || !selectedLocale.equals(locale)) {
            frame = nextFrame;
            reward = selectedReward;
            locale = selectedLocale;
            // locale is updated before painting because label() reads it.
            paint(selectedReward, elapsed);
            surface.upload();
        }
        return Map.of("native/phone_screen", location);
    }

    private static void paint(String selectedReward, float elapsed) {
        NativeImage image = surface.getPixels();
        image.fillRect(0, 0, WIDTH, HEIGHT, 0xFF0A0F0B);
        TabletCanvas canvas = new TabletCanvas(image);
        // Converts ticks to milliseconds at 50 ms per tick.
        float elapsedMs = elapsed * 50.0f;
        String sequence = "Activate";
        for (NativeSceneUi.Layer layer : NativeSceneUi.layers("StreakActivationPhone", sequence,
                elapsedMs, WIDTH, HEIGHT, false)) {
            canvas.image(NativeSceneUi.pixels(layer.image()), layer.rect(), layer.alpha(), layer.rotation(),
                    layer.scale(), -1);
        }
        NativeSceneUi.Layer streakLayer = NativeSceneUi.state("StreakActivationPhone", "StreakImage",
                sequence, elapsedMs, WIDTH, HEIGHT);
        // Any reward not listed uses hud_icon_killstreak_uav.
        String icon = switch (selectedReward) {
            case "advanced_uav" -> "hud_icon_killstreak_auav";
            case "counter_uav" -> "hud_icon_killstreak_cuav";
            case "overwatch_helo" -> "hud_icon_killstreak_chopper_support";
            default -> "hud_icon_killstreak_uav";
        };
        if (streakLayer != null) {
            float alpha = streakLayer.alpha();
            // After 850 ms the icon alpha follows the Idle sequence, which loops every 800 ms; at
            // 2000 ms the idle time is 1150 % 800 = 350.
            if (elapsedMs >= 850.0f) {
                NativeSceneUi.Layer idleLayer = NativeSceneUi.state("StreakActivationPhone", "StreakImage",
                        "Idle", (elapsedMs - 850.0f) % 800.0f, WIDTH, HEIGHT);
                if (idleLayer != null) {
                    alpha = idleLayer.alpha();
                }
            }
            canvas.image(NativeSceneUi.pixels(icon), streakLayer.rect(), alpha,
                    streakLayer.rotation(), streakLayer.scale(), -1);
        }
        NativeSceneUi.Layer buttonLayer = NativeSceneUi.state("StreakActivationPhone", "ButtonSlide",
                sequence, elapsedMs, WIDTH, HEIGHT);
        // The button is painted as a solid rectangle, and only while its alpha is above zero.
        if (buttonLayer != null && buttonLayer.alpha() > 0.0f) {
            fill(canvas, buttonLayer, 0xFF8AAA5E);
        }
        NativeSceneUi.Layer titleLayer = NativeSceneUi.state("StreakActivationPhone", "Title",
                sequence, elapsedMs, WIDTH, HEIGHT);
        if (titleLayer != null) {
            canvas.text(Component.translatable("streak.zalvinex." + selectedReward), box(titleLayer.rect()),
                    24, 0xFFB7D889, titleLayer.alpha(), true);
        }
        NativeSceneUi.Layer textLayer = NativeSceneUi.state("StreakActivationPhone", "Text",
                sequence, elapsedMs, WIDTH, HEIGHT);
        if (textLayer != null) {
            // Switches to the second label at 560 ms; a missing entry yields an empty string.
            String text = label(elapsedMs >= 560.0f ? 1 : 0);
            // The limit of -1 keeps trailing empty lines, so they still take a slot.
            String[] lines = text.split("\n", -1);
            NativeSceneUi.Rect rect = textLayer.rect();
            // Each line gets an equal slice of the rect: with a height of 90 and three lines, rows
            // sit at y, y + 30 and y + 60, each 30 high.
            for (int index = 0; index < lines.length; index++) {
                canvas.text(lines[index], new TabletCanvas.Box(Math.round(rect.x()),
                        Math.round(rect.y() + index * rect.h() / lines.length), Math.round(rect.w()),
                        Math.round(rect.h() / lines.length)), 36, 0xFFB7D889, textLayer.alpha(), true);
            }
        }
        // Jamming covers the whole page after everything else is drawn.
        if (TacticalClient.radar.jammed()) {
            canvas.fill(new TabletCanvas.Box(0, 0, WIDTH, HEIGHT), 0xFF000000);
        }
    }

    private static TabletCanvas.Box box(NativeSceneUi.Rect rect) {
        return new TabletCanvas.Box(Math.round(rect.x()), Math.round(rect.y()),
                Math.round(rect.w()), Math.round(rect.h()));
    }

    private static void fill(TabletCanvas canvas, NativeSceneUi.Layer layer, int rgb) {
        // An alpha of 0.5 rounds to 128 for the top byte, placed over the colour's low 24 bits.
        canvas.fill(box(layer.rect()), Math.round(layer.alpha() * 255.0f) << 24 | (rgb & 0xFFFFFF));
    }

    private static String label(int index) {
        if (labels == null) {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .openAsReader(ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/cruise-phone-text.json"))) {
                labels = JsonParser.parseReader(reader).getAsJsonArray();
            } catch (Exception ignored) {
                labels = new JsonArray();
            }
        }
        if (labels.size() <= index) {
            return "";
        }
        // Locales starting with zh read zh_Hans and all others read english; the text is
        // upper-cased with the root locale.
        return labels.get(index).getAsJsonObject()
                .get(locale.startsWith("zh") ? "zh_Hans" : "english").getAsString()
                .toUpperCase(Locale.ROOT);
    }

    public static void reset() {
        // A registered surface is released through the texture manager; only an unregistered one
        // is closed directly.
        if (location != null) {
            Minecraft.getInstance().getTextureManager().release(location);
        } else if (surface != null) {
            surface.close();
        }
        surface = null;
        location = null;
        labels = null;
        locale = "";
        reward = "";
        frame = -1;
    }
}
