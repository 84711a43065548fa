/*
 * Shows a caption under the screen for the radio clip that is playing. The first start call reads
 * a JSON resource into two static maps: the clip ids each reward/phase route may caption, and the
 * caption for each clip. start shows a caption only when the chosen sound is listed for its route.
 * render then draws it every frame until a game-time deadline. The radio client drives start and
 * stop, and reload empties the maps so the next start reads the resource again.
 */
package net.zalvinex.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvinex.render.RemoteHudLayout;
import net.zalvinex.render.SceneNativeHud;
import net.zalvinex.universal.NativePresentationConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class NativeRadioSubtitles {
    /**
     * Both parts are translatable components that fall back to the literal JSON text when no
     * translation exists.
     */
    private record Caption(Component text, Component speaker) {}
    /**
     * Keyed by "reward/phase", for example "gunship/leave", and mapped to the set of sound ids
     * that may be captioned on that route.
     */
    private static final Map<String, Set<String>> ROUTES = new HashMap<>();
    /**
     * Keyed by sound id; only clips whose scope matched during load are present.
     */
    private static final Map<String, Caption> CLIPS = new HashMap<>();
    private static Component message, speaker;
    /**
     * Game tick after which the caption expires; render keeps it for 4 more ticks.
     */
    private static long ends;
    private static boolean loaded;

    private NativeRadioSubtitles() {}

    private static void load() {
        if (loaded) return;
        // The flag is set before reading, so a failed read is not retried until reload resets it.
        loaded = true;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/radio-captions.json"))
                .openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> route : root.getAsJsonObject("routes").entrySet()) {
                Set<String> events = new HashSet<>();
                for (JsonElement event : route.getValue().getAsJsonArray()) events.add(event.getAsString());
                ROUTES.put(route.getKey(), Set.copyOf(events));
            }
            for (Map.Entry<String, JsonElement> clip : root.getAsJsonObject("clips").entrySet()) {
                JsonObject row = clip.getValue().getAsJsonObject();
                // Rows of any other scope get no caption, so start returns early for their sounds.
                if (row.get("scope").getAsString().equals("mp_dialogue_script_route")) {
                    String speakerName = row.has("displaySpeaker")
                            ? row.get("displaySpeaker").getAsString()
                            : row.get("speaker").getAsString();
                    // The speaker key uses the unsigned hex hash of the name, e.g. a hashCode of
                    // -1 gives "radio.zalvinex.speaker.ffffffff", with the plain name as fallback
                    // text.
                    CLIPS.put(clip.getKey(), new Caption(Component.translatableWithFallback(
                            "radio.zalvinex.line." + row.get("subtitleLocalizeId").getAsString(),
                            row.get("text").getAsString()), Component.translatableWithFallback(
                                    "radio.zalvinex.speaker."
                                            + Integer.toUnsignedString(speakerName.hashCode(), 16), speakerName)));
                }
            }
        } catch (Exception failure) {
            // Any missing field or malformed JSON empties both maps, so every later start finds no
            // route and shows nothing.
            ROUTES.clear();
            CLIPS.clear();
            LogUtils.getLogger().warn("Original radio captions unavailable", failure);
        }
    }

    public static void start(String reward, String phase, ResourceLocation selected, int ticks) {
        // Stopping first means a clip without a caption clears the previous caption instead of
        // leaving it on screen.
        stop();
        load();
        // Phase names are mapped onto route keys: "response_parallel" becomes "response", and
        // "leave_now" loses its "_now" suffix to become "leave".
        String sourcePhase = phase.equals("response_parallel") ? "response"
                : phase.endsWith("_now") ? phase.substring(0, phase.length() - 4) : phase;
        if (selected == null
                || !ROUTES.getOrDefault(reward + '/' + sourcePhase, Set.of()).contains(selected.toString())) return;
        Caption caption = CLIPS.get(selected.toString());
        if (caption == null) return;
        message = caption.text();
        speaker = caption.speaker();
        ClientLevel level = Minecraft.getInstance().level;
        // A clip shorter than 12 ticks is still shown for 12. With no level the deadline is 0, and
        // render draws nothing in that case anyway.
        ends = level == null ? 0L : level.getGameTime() + Math.max(12, ticks);
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (message == null || mc.level == null || mc.options.hideGui
                || !NativePresentationConfig.SUBTITLES.get()
                || mc.level.getGameTime() > ends + 4L) return;
        MutableComponent caption = speaker.copy().withStyle(ChatFormatting.AQUA)
                .append(Component.literal(": ").withStyle(ChatFormatting.AQUA))
                .append(message.copy().withStyle(ChatFormatting.WHITE));
        // Wrap width is at least 80. With the remote layout it is bounded so that it clears both
        // side panels. Otherwise it is 76% of the width, e.g. 304 for a GUI 400 wide.
        int maxWidth = Math.max(80, RemoteHudLayout.active()
                ? Math.min((int) (graphics.guiWidth() * 0.66), graphics.guiWidth() - SceneNativeHud.panelWidth(graphics.guiWidth()) * 2 - 32)
                : (int) (graphics.guiWidth() * 0.76));
        List<FormattedCharSequence> lines = mc.font.split(caption, maxWidth);
        // Without the remote layout, the block's bottom sits at the lower of 84% height and height
        // minus 54. For example, at height 240 that is min(201, 186) = 186, so two lines of 9
        // pixels start at 168, never above 8.
        int y = RemoteHudLayout.active()
                ? RemoteHudLayout.captionY(graphics, maxWidth, lines.size() * 9)
                : Math.max(8, Math.min(graphics.guiHeight() - 54, (int) (graphics.guiHeight() * 0.84))
                        - lines.size() * 9);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // Each wrapped line is centred on its own width.
            graphics.drawString(mc.font, line, (graphics.guiWidth() - mc.font.width(line)) / 2,
                    y + i * 9, 0xffffffff, true);
        }
    }

    static void stop() { speaker = null; message = null; ends = 0L; }

    public static void reload() {
        stop();
        loaded = false;
        ROUTES.clear();
        CLIPS.clear();
    }
}
