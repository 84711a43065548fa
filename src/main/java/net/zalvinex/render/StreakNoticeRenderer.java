/*
 * Queues earned-streak notices and shows them one at a time as an animated HUD badge, with a UI
 * sound and, when enabled, a radio voice line. earned only appends to the queue. tick, called once
 * per client tick, ages the active notice, clears it at its duration, then starts the next one: it
 * stops earlier sounds, sets the duration, plays audio and may lengthen the duration to fit the
 * voice clip. render draws the active notice from the same static state, using the tick age plus
 * the partial tick. reset wipes everything whenever the player is missing or dead.
 */
package net.zalvinex.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.NativeRadioSubtitles;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.universal.NativePresentationConfig;
import net.zalvinex.universal.StreakEarnedPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class StreakNoticeRenderer {
    private static final int WHITE = 0xFFF3F5ED;
    private static final int GREEN = 0xFFBAF68C;
    /**
     * Notices waiting to be shown, in arrival order; tick takes from the head only while nothing
     * is active.
     */
    private static final Deque<StreakEarnedPayload> queue = new ArrayDeque<>();
    /**
     * Notice currently on screen; null means idle.
     */
    private static StreakEarnedPayload active;
    /**
     * Voice instance that is playing, kept so stopSounds can stop that exact instance.
     */
    private static SoundInstance ready;
    /**
     * Whole ticks since the active notice started; only tick advances it, so it freezes while
     * paused.
     */
    private static int age;
    /**
     * Per-notice length in ticks: 100 for "mgb", 72 otherwise, raised to voice length plus 16 when
     * a voice line plays.
     */
    private static int duration = 72;
    /**
     * Largest interpolated age drawn so far; taking the max keeps the animation from stepping
     * backwards between frames.
     */
    private static float renderedAge;

    private StreakNoticeRenderer() {
    }

    /**
     * No de-duplication: each payload is queued and shown in turn.
     */
    public static void earned(StreakEarnedPayload payload) {
        queue.addLast(payload);
    }

    public static void reset() {
        queue.clear();
        active = null;
        age = 0;
        renderedAge = 0.0F;
        stopSounds();
    }

    /**
     * Stops the tracked voice instance, then every playing earned sound of all four kinds by
     * location on MASTER, so a new notice never overlaps earlier audio.
     */
    private static void stopSounds() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (ready != null) {
            sounds.stop(ready);
        }
        ready = null;
        for (SoundEvent sound : new SoundEvent[] {
                StreakSounds.EARNED.get(), StreakSounds.EARNED_AIR.get(),
                StreakSounds.EARNED_GUNSHIP.get(), StreakSounds.EARNED_VIP.get()
        }) {
            sounds.stop(sound.getLocation(), SoundSource.MASTER);
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            reset();
            return;
        }
        // For example, with duration 72 the 72nd tick after start clears the notice, and the code
        // below can start the next one on that same tick.
        if (active != null && ++age >= duration) {
            active = null;
            age = 0;
        }
        if (active != null || queue.isEmpty()) {
            return;
        }
        active = queue.removeFirst();
        age = 0;
        renderedAge = 0.0F;
        stopSounds();
        // Set before the voice check, which can only raise it.
        duration = active.reward().equals("mgb") ? 100 : 72;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(StreakSounds.earned(active.reward()), 1.0F));
        SoundEvent event = NativeAudio.voiceEvent(active.reward(), "ready", active.faction());
        // The voice plays only if an event exists, the radio option is on, its volume is above
        // zero, and the VOICE and MASTER volumes are above zero; otherwise only the earned sound
        // plays and the duration stays.
        if (event != null && NativePresentationConfig.RADIO.get() && NativePresentationConfig.RADIO_VOLUME.get() > 0.0
                && mc.options.getSoundSourceVolume(SoundSource.VOICE) > 0.0F
                && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F) {
            // Non-looping and unattenuated, with relative set to true and position 0,0,0, so it
            // plays at the listener at the configured radio volume.
            ready = new SimpleSoundInstance(event.getLocation(), SoundSource.VOICE,
                    NativePresentationConfig.RADIO_VOLUME.get().floatValue(), 1.0F, RandomSource.create(),
                    false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            mc.getSoundManager().play(ready);
            // Length comes from the resolved sound file when there is one, else from the reward
            // and faction; e.g. 80 ticks gives duration max(72, 96) = 96.
            int ticks = ready.getSound() == null
                    ? NativeAudio.voiceTicks(active.reward(), "ready", active.faction())
                    : NativeAudio.soundTicks(ready.getSound().getLocation().toString(), active.reward(), "ready");
            duration = Math.max(duration, ticks + 16);
            // Subtitles get the same tick count as the duration calculation.
            NativeRadioSubtitles.start(active.reward(), "ready",
                    ready.getSound() == null ? null : ready.getSound().getLocation(), ticks);
        }
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (active == null || mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }
        // While paused renderedAge is left as is, so the badge holds its pose.
        if (!mc.isPaused()) {
            float elapsed = age + mc.getTimer().getGameTimeDeltaPartialTick(true);
            renderedAge = Math.max(renderedAge, elapsed);
        }
        float t = renderedAge;

        // leave rises over the last 12 ticks and alpha fades in over the first 5; with duration 72
        // at t = 66, leave is smooth(0.5) = 0.5, so alpha is halved.
        float leave = smooth(progress(t, duration - 12, duration));
        float alpha = smooth(progress(t, 0, 5)) * (1.0F - leave);
        // Nearly invisible frames are skipped entirely.
        if (alpha <= 0.002F) {
            return;
        }
        // Layout is in a 960 by 540 space scaled to fit the tighter axis; a 480 by 270 GUI gives
        // 0.5. The badge is centred horizontally at 16% of the height.
        float scale = Math.min(graphics.guiWidth() / 960.0F, graphics.guiHeight() / 540.0F);
        float cx = graphics.guiWidth() / 2.0F;
        float cy = graphics.guiHeight() * 0.16F;
        // burst stays 1 until t = 4 and reaches 0 at 24; settle eases the badge size from 92 down
        // to 70 over the first 13 ticks.
        float burst = 1.0F - progress(t, 4, 24);
        float settle = easeOut(progress(t, 0, 13));
        float badge = Mth.lerp(settle, 92.0F, 70.0F);
        int accent = active.reward().equals("mgb") ? 0xFFFFB1A3
                : active.packageReward() ? 0xFFEADBAD : GREEN;

        graphics.pose().pushPose();
        // As it leaves, the notice rises by up to 5 scaled units.
        graphics.pose().translate(cx, cy - leave * 5.0F * scale, 150.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        try {
            // The flare is also scaled by the screen-effect option, so lowering it dims the flare.
            OriginalRewardUi.layer(graphics, "killstreak_slot_flare", -98, -100, 196, 196, WHITE,
                    alpha * burst * 0.55F * mc.options.screenEffectScale().get().floatValue(), true);
            OriginalRewardUi.layer(graphics, "hud_killstreak_fill", -37, -39, 74, 80, accent, alpha * 0.20F, false);
            OriginalRewardUi.layer(graphics, "hud_killstreak_main_shape", -37, -39, 74, 80, accent, alpha * 0.65F, false);
            OriginalRewardUi.icon(graphics, active.reward(), 0.0F, -5.0F, badge * 0.76F, WHITE, alpha);

            // The chevron fades in and slides up 3 units between ticks 9 and 18.
            float chevron = smooth(progress(t, 9, 18));
            OriginalRewardUi.layer(graphics, "hud_killstreak_chevron", -7, 35 + 3 * (1 - chevron), 14, 9, accent, alpha * chevron, false);
            // The title fades in over ticks 11 to 23; the key hint below also waits for ticks 18
            // to 29.
            float label = smooth(progress(t, 11, 23)) * alpha;
            String title = Component.translatable("streak.zalvinex." + active.reward()).getString();
            centerText(graphics, title, 50, 1.15F, accent, label, 250);
            centerText(graphics, Component.translatable("hud.zalvinex.notice_ready", button(active.slot())).getString(),
                    66, 1.0F, WHITE, label * smooth(progress(t, 18, 29)), 290);
            OriginalRewardUi.layer(graphics, "killstreak_select_line_dashed", -72, 80, 144, 2, accent, label * 0.55F, false);
        } finally {
            // finally keeps the pose push and pop balanced even if drawing throws.
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    /**
     * Text is cut to maxWidth screen units, divided by scale for font units (250 at 1.15 gives
     * 217). Opacity goes into the alpha byte and the tint keeps its RGB.
     */
    private static void centerText(GuiGraphics graphics, String text, int y, float scale, int tint, float opacity, int maxWidth) {
        if (opacity <= 0.02F) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        String fitted = font.plainSubstrByWidth(text, (int) (maxWidth / scale));
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        try {
            // Integer halving of the width centres the text on x = 0.
            graphics.drawString(font, fitted, -font.width(fitted) / 2, 0, (Math.round(opacity * 255.0F) << 24) | (tint & 0x00FFFFFF), true);
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Slots 0, 1, 3 and 4 have their own keys; any other slot, including 2, uses USE_SLOT_3.
     */
    private static String button(int slot) {
        KeyMapping key = switch (slot) {
            case 0 -> KillstreakKeyMappings.USE_SLOT_1;
            case 1 -> KillstreakKeyMappings.USE_SLOT_2;
            case 3 -> KillstreakKeyMappings.BONUS;
            case 4 -> KillstreakKeyMappings.MGB;
            default -> KillstreakKeyMappings.USE_SLOT_3;
        };
        return key.getTranslatedKeyMessage().getString();
    }

    /**
     * Linear position of t between start and end, clamped to 0..1; t = 7 over 4..24 gives 0.15.
     */
    private static float progress(float t, float start, float end) {
        return Mth.clamp((t - start) / (end - start), 0.0F, 1.0F);
    }

    /**
     * Smoothstep 3t² − 2t³, e.g. 0.25 becomes 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Cubic ease-out that moves fast at first: 0.5 becomes 0.875.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }
}
