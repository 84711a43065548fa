/*
 * Loads radio captions from a bundled JSON resource once, on first use, into two static maps. One
 * map holds routes keyed "reward/phase", each listing the allowed clip ids; the other holds clips
 * keyed by id, each mapped to a text and speaker component. start() normalises the phase, checks
 * the chosen clip against its route, and stores that clip's caption with an end tick. render()
 * then draws the stored caption centred near the bottom of the screen every frame until four ticks
 * after that end tick. stop() clears only the active caption. reload() also drops the loaded data,
 * so the next start() reads the JSON again.
 */
package net.zalvinex.audio;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvinex.render.RemoteHudLayout;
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

    private NativeRadioSubtitles() {
    }

    /**
     * Both components are translatable with the JSON text as their fallback, so a line still shows
     * its raw text when no translation key exists.
     */
    private record Caption(Component text, Component speaker) {
    }

    /**
     * Keys are "reward/phase". Values are unmodifiable sets of clip ids, compared against the
     * selected ResourceLocation's toString().
     */
    private static final Map<String, Set<String>> ROUTES =
            new HashMap<>();

    /**
     * Holds only clips whose "scope" is "mp_dialogue_script_route"; every other clip is skipped
     * during loading.
     */
    private static final Map<String, Caption> CLIPS =
            new HashMap<>();

    /**
     * The active caption; a null message means nothing is drawn. It is cleared only by stop(),
     * never when the caption expires.
     */
    private static Component message;
    private static Component speaker;
    /**
     * Game tick at which the caption times out; render() keeps drawing it for four ticks beyond
     * this.
     */
    private static long ends;

    private static boolean loaded;

    private static void load() {

        if (loaded) {
            return;
        }

        // The flag is set before reading, so a failed load is not retried on every start(); only
        // reload() resets it.
        loaded = true;

        try (
                BufferedReader reader =
                        Minecraft.getInstance()
                                .getResourceManager()
                                .getResourceOrThrow(
                                        ResourceLocation.fromNamespaceAndPath(
                                                "zalvinex",
                                                "mw/radio-captions.json"
                                        )
                                )
                                .openAsReader()
        ) {

            // The root must be an object with "routes" and "clips" objects. A missing field or a
            // wrong JSON type throws, and the catch below discards everything loaded so far.
            var root =
                    JsonParser.parseReader(reader)
                            .getAsJsonObject();

            for (var entry :
                    root.getAsJsonObject("routes")
                            .entrySet()) {

                Set<String> values =
                        new HashSet<>();

                for (var value :
                        entry.getValue()
                                .getAsJsonArray()) {

                    values.add(
                            value.getAsString()
                    );
                }

                // Duplicate ids collapse in the HashSet, and Set.copyOf stores an unmodifiable
                // copy.
                ROUTES.put(
                        entry.getKey(),
                        Set.copyOf(values)
                );
            }

            for (var entry :
                    root.getAsJsonObject("clips")
                            .entrySet()) {

                var value =
                        entry.getValue()
                                .getAsJsonObject();

                if (!value.get("scope")
                        .getAsString()
                        .equals(
                                "mp_dialogue_script_route"
                        )) {
                    continue;
                }

                // An optional "displaySpeaker" overrides "speaker" for both the shown name and the
                // speaker translation key.
                String displayedSpeaker =
                        value.has("displaySpeaker")
                                ? value.get("displaySpeaker")
                                .getAsString()
                                : value.get("speaker")
                                .getAsString();

                // The line key is built from "subtitleLocalizeId". The speaker key is the unsigned
                // hex of the displayed name's hashCode; for example, a hash of -1 gives
                // "radio.zalvinex.speaker.ffffffff".
                CLIPS.put(
                        entry.getKey(),
                        new Caption(
                                Component
                                        .translatableWithFallback(
                                                "radio.zalvinex.line."
                                                        + value.get(
                                                                "subtitleLocalizeId"
                                                        ).getAsString(),

                                                value.get("text")
                                                        .getAsString()
                                        ),

                                Component
                                        .translatableWithFallback(
                                                "radio.zalvinex.speaker."
                                                        + Integer
                                                        .toUnsignedString(
                                                                displayedSpeaker.hashCode(),
                                                                16
                                                        ),
                                                displayedSpeaker
                                        )
                        )
                );
            }

        } catch (Exception exception) {

            // Clearing both maps on any failure means start() finds no route and shows nothing,
            // instead of working from half-loaded data.
            ROUTES.clear();
            CLIPS.clear();

            LogUtils.getLogger()
                    .warn(
                            "Original radio captions unavailable",
                            exception
                    );
        }
    }

    public static void start(
            String reward,
            String phase,
            ResourceLocation selected,
            int ticks
    ) {

        // The previous caption is cleared first, so it disappears even when this call returns
        // early without setting a new one.
        stop();

        load();

        // Phase aliases map back to the route phase: "response_parallel" becomes "response", and a
        // trailing "_now" is cut, so "attack_now" becomes "attack". Any other phase is used
        // unchanged.
        String sourcePhase =
                phase.equals("response_parallel")
                        ? "response"

                        : phase.endsWith("_now")
                        ? phase.substring(
                        0,
                        phase.length() - 4
                )

                        : phase;

        // A null clip, an unknown route, or a clip not listed for that route leaves no caption
        // showing.
        if (
                selected == null
                        || !ROUTES.getOrDefault(
                        reward + "/" + sourcePhase,
                        Set.of()
                )
                .contains(
                        selected.toString()
                )
        ) {
            return;
        }

        Caption caption =
                CLIPS.get(
                        selected.toString()
                );

        // A route can list a clip that was dropped by the scope filter, so the lookup can still
        // miss.
        if (caption == null) {
            return;
        }

        message =
                caption.text;

        speaker =
                caption.speaker;

        ClientLevel level =
                Minecraft.getInstance().level;

        // The caption lasts at least 12 ticks; for example, ticks 5 at game time 1000 gives ends
        // 1012. With no level, ends is 0, so render() hides the caption once game time passes 4.
        ends = level == null
                ? 0L
                : level.getGameTime()
                + Math.max(
                12,
                ticks
        );
    }

    public static void render(
            GuiGraphics graphics
    ) {

        Minecraft mc =
                Minecraft.getInstance();

        // Nothing is drawn when there is no caption, no level, the GUI is hidden, subtitles are
        // off in config, or the game time is more than four ticks past ends.
        if (
                message == null
                        || mc.level == null
                        || mc.options.hideGui
                        || !NativePresentationConfig.SUBTITLES.get()
                        || mc.level.getGameTime()
                        > ends + 4L
        ) {
            return;
        }

        // Copies are styled so the stored components keep their own style. The speaker and the ":
        // " separator are aqua, and the message is white.
        MutableComponent text =
                speaker.copy()
                        .withStyle(ChatFormatting.AQUA)

                        .append(
                                Component
                                        .literal(": ")
                                        .withStyle(
                                                ChatFormatting.AQUA
                                        )
                        )

                        .append(
                                message
                                        .copy()
                                        .withStyle(
                                                ChatFormatting.WHITE
                                        )
                        );

        // The wrap width comes from the remote HUD layout when it is active. Otherwise it is 76%
        // of the GUI width with a floor of 80; for example, a 320-wide GUI gives 243.
        int width =
                RemoteHudLayout.active()

                        ? RemoteHudLayout
                        .captionWidth(
                                graphics
                        )

                        : Math.max(
                        80,
                        (int) (graphics.guiWidth()
                                * .76)
                );

        List<FormattedCharSequence>
                lines =
                mc.font.split(
                        text,
                        width
                );

        int visible =
                lines.size();

        // Without the remote layout, the block's bottom edge sits at the lower of height−54 and
        // 84% of the height, the block's own height is subtracted, and the result is floored at 8.
        // For example, height 240 with two 9-pixel lines gives min(186, 201) − 18 = 168.
        int y =

                RemoteHudLayout.active()

                        ? RemoteHudLayout
                        .captionY(
                                graphics,
                                width,
                                visible * mc.font
                                        .lineHeight
                        )

                        : Math.max(
                        8,
                        Math.min(
                                graphics
                                        .guiHeight()
                                        - 54,

                                (int) (
                                        graphics
                                                .guiHeight()
                                                * .84
                                )
                        )

                                - visible
                                * mc.font
                                .lineHeight
                );

        for (int i = 0;
             i < visible;
             i++) {

            var line =
                    lines.get(i);

            // Each wrapped line is centred on its own width. The colour -1 is opaque white, but
            // the per-part styles set above take precedence over it; the final argument turns on
            // the drop shadow.
            graphics.drawString(
                    mc.font,
                    line,

                    (graphics.guiWidth()
                            - mc.font.width(
                            line
                    ))
                            / 2,

                    y
                            + i
                            * mc.font
                            .lineHeight,

                    -1,
                    true
            );
        }
    }

    /**
     * Clears only the active caption; the loaded routes and clips stay in memory.
     */
    static void stop() {

        speaker = null;
        message = null;
        ends = 0L;
    }

    public static void reload() {

        stop();

        // With the flag reset and the maps emptied, the next start() reloads the resource from
        // scratch.
        loaded = false;

        ROUTES.clear();
        CLIPS.clear();
    }
}
