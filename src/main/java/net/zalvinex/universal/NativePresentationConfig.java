/*
 * Builds one ModConfigSpec in a static initializer, holding switches for radio dialogue and
 * subtitles, a radio volume and a sprite limit shared by all killstreaks. Each value field is set
 * as the builder defines it, and SPEC is built last so that it contains all four values.
 */
package net.zalvinex.universal;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NativePresentationConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue RADIO;
    public static final ModConfigSpec.BooleanValue SUBTITLES;
    public static final ModConfigSpec.DoubleValue RADIO_VOLUME;
    public static final ModConfigSpec.IntValue FX_LIMIT;

    static {
        var b = new ModConfigSpec.Builder();
        RADIO = b.comment(
                "Play verified original English multiplayer radio dialogue.",
                "播放已核对的原版英文无线电语音。")
                .translation("zalvinex.configuration.originalRadio").define("originalRadio", true);
        SUBTITLES = b.comment(
                "Show localized captions and the speaker label for the actual played voice variant.",
                "显示当前播放语音对应的字幕与播报人物名称，未翻译的语言回退为英文。")
                .translation("zalvinex.configuration.radioSubtitles").define("radioSubtitles", true);
        // The volume is a fraction from 0.0 to 1.0 with a default of 0.75, and unlike the other
        // entries it carries no comment text.
        RADIO_VOLUME = b.translation("zalvinex.configuration.radioVolume")
                .defineInRange("radioVolume", 0.75D, 0.0D, 1.0D);
        FX_LIMIT = b.comment(
                "Maximum live source sprites, shared by all killstreaks.",
                "所有连杀共用的同时存活特效数量上限。")
                .translation("zalvinex.configuration.effectSpriteLimit")
                .defineInRange("effectSpriteLimit", 256, 32, 512);
        // Building must come after every define call, or the later values would be left out of the
        // spec.
        SPEC = b.build();
    }

    private NativePresentationConfig() {
    }
}
