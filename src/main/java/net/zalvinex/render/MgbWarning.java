/*
 * Tracks the countdown warning for one strike and draws it as a banner at the top of the HUD and
 * over open screens. accept takes each countdown payload; a new strike or level resets the state
 * and starts the alarm sounds, while a repeat only refreshes the remaining ticks, sample time,
 * center and caller text. remaining(partial) extrapolates between samples from the level's game
 * time. The tick handler advances the slide-in age, plays threshold sounds and clears the state
 * once samples stop arriving. MgbEffects.start calls detonated, which switches the banner to its
 * impact text and stops the alarm sounds before it fades out.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.zalvinex.audio.StreakSounds;
import net.zalvinex.universal.MgbCountdownPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Client authority for the warning state; the overlay itself is drawn with HUD coordinates. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class MgbWarning {
    private static ClientLevel world;
    private static UUID strike;
    /**
     * Client game time when the last sample arrived. It is the base for extrapolation and for the
     * timeouts in tick.
     */
    private static long sampledAt;
    /**
     * Server game time of the last accepted sample, used to drop older samples of the same strike.
     */
    private static long lastServerTime;
    private static int remaining;
    /**
     * Ticks since the warning started, which drive the slide-in, the pulse and the stripe scroll.
     */
    private static int age;
    private static String caller = "";
    private static Vec3 center = Vec3.ZERO;
    /**
     * Set when its threshold sound plays, so incomingAudio plays each sound at most once per
     * strike.
     */
    private static boolean incoming;
    private static boolean bombs;
    private static boolean detonated;
    private static final List<SoundInstance> SOUNDS = new ArrayList<>();
    /**
     * These handles let detonated stop exactly these three sounds while any threshold sounds in
     * SOUNDS keep playing.
     */
    private static SoundInstance siren;
    private static SoundInstance countdown;
    private static SoundInstance drone;

    private MgbWarning() {
    }

    public static Vec3 center() {
        return center;
    }

    public static boolean active() {
        return world != null && world == Minecraft.getInstance().level && strike != null;
    }

    public static float remaining(float partial) {
        if (!active()) {
            return 0.0F;
        }
        // Extrapolate from the last sample, at most one second ahead.
        float elapsed = Mth.clamp(world.getGameTime() - sampledAt + partial, 0.0F, 20.0F);
        return Math.max(0.0F, remaining - elapsed);
    }

    public static void accept(MgbCountdownPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // Integer.MIN_VALUE means cancel, and it ends the warning at once.
        if (payload.remaining() == Integer.MIN_VALUE) {
            clear();
            return;
        }
        // Reject out-of-range countdowns and non-finite positions.
        if (payload.remaining() < -20 || payload.remaining() > 200
                || !Double.isFinite(payload.x()) || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())) {
            return;
        }
        // A different level or strike id starts a new warning, while the same strike only updates
        // the current one.
        boolean fresh = world != mc.level || !payload.strike().equals(strike);
        if (!fresh && payload.gameTime() < lastServerTime) {
            // Do not let a delayed value of the same strike pull the local countdown backwards.
            return;
        }
        if (fresh) {
            clear();
            world = mc.level;
            strike = payload.strike();
            age = 0;
            bombs = false;
            incoming = false;
            // A strike first seen at or past zero gets no siren or drone.
            detonated = payload.remaining() <= 0;
            if (!detonated) {
                siren = play(StreakSounds.MGB_SIREN.get(), 0.6F);
                drone = play(StreakSounds.MGB_DRONE.get(), 0.65F);
            }
            // The countdown sound starts only when the first sample shows 198 ticks or more, so a
            // client that joins later hears none.
            if (payload.remaining() >= 198) {
                countdown = play(StreakSounds.MGB_COUNTDOWN.get(), 0.8F);
            }
        }
        lastServerTime = payload.gameTime();
        // sampledAt comes from the client's own clock, so the elapsed time in remaining() does not
        // depend on any offset from the server's clock.
        sampledAt = mc.level.getGameTime();
        remaining = payload.remaining();
        center = new Vec3(payload.x(), payload.y(), payload.z());
        caller = payload.caller();
        if (!detonated) {
            incomingAudio();
        }
    }

    private static SoundInstance play(SoundEvent event, float volume) {
        SimpleSoundInstance sound = SimpleSoundInstance.forUI(event, 1.0F, volume);
        Minecraft.getInstance().getSoundManager().play(sound);
        SOUNDS.add(sound);
        return sound;
    }

    private static void incomingAudio() {
        // A single sample can pass both thresholds. For example, a first sample of 100 plays both
        // sounds at once, while 150 plays only the incoming one.
        if (remaining <= 160 && !incoming) {
            incoming = true;
            play(StreakSounds.MGB_INCOMING.get(), 0.7F);
        }
        if (remaining <= 120 && !bombs) {
            bombs = true;
            play(StreakSounds.MGB_BOMBS.get(), 0.7F);
        }
    }

    /** Marks the strike as detonated and stops the siren, countdown and drone sounds. */
    public static void detonated() {
        detonated = true;
        // Forcing remaining to 0 makes the timer read 00.0 from here on.
        remaining = 0;
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        // Handles that were never set are skipped, such as the siren when the strike arrived
        // already detonated.
        for (SoundInstance sound : new SoundInstance[] { siren, countdown, drone }) {
            if (sound != null) {
                manager.stop(sound);
                SOUNDS.remove(sound);
            }
        }
    }

    public static void clear() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        for (SoundInstance sound : SOUNDS) {
            manager.stop(sound);
        }
        SOUNDS.clear();
        world = null;
        strike = null;
        age = 0;
        remaining = 0;
        drone = null;
        countdown = null;
        siren = null;
        caller = "";
        center = Vec3.ZERO;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The effect sequence is cleared here too, since its tick handler only clears once the
        // level changes.
        clear();
        MgbEffects.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (world == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        age++;
        if (!detonated) {
            incomingAudio();
        }
        // After detonation the warning lasts 45 ticks past the last sample. Otherwise it is
        // dropped after 200 ticks without a sample.
        if ((detonated && world.getGameTime() - sampledAt > 45L)
                || world.getGameTime() - sampledAt > 200L) {
            clear();
        }
    }

    /** Drawn at the lowest priority, also when the event was cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hud(RenderGuiEvent.Pre event) {
        if (Minecraft.getInstance().screen != null) {
            return;
        }
        draw(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    @SubscribeEvent
    public static void screen(ScreenEvent.Render.Post event) {
        draw(event.getGuiGraphics(), event.getPartialTick());
    }

    private static void draw(GuiGraphics graphics, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.options.hideGui) {
            return;
        }
        // Over the first 8 ticks the banner eases down from 35 pixels above to y=4 with a cubic
        // ease-out. For example, age 4 gives slide 0.875 and y 0.
        float slide = Mth.clamp((age + partial) / 8.0F, 0.0F, 1.0F);
        slide = 1.0F - (1.0F - slide) * (1.0F - slide) * (1.0F - slide);
        // The banner is 70% of the GUI width, at least 150 but never more than the width minus 12.
        // For example, a 400-wide GUI gives 280, placed at x 60.
        int width = Math.min(graphics.guiWidth() - 12, Math.max(150, Math.round(graphics.guiWidth() * 0.7F)));
        int height = 27;
        int x = (graphics.guiWidth() - width) / 2;
        int y = 4 - Math.round((1.0F - slide) * 35.0F);
        float left = remaining(partial);
        float effectScale = mc.options.screenEffectScale().get().floatValue();
        // The pulse swings between 0.6 and 1.0 and speeds up once fewer than 60 ticks remain.
        float pulse = 0.80F + 0.20F * (float) Math.sin((age + partial) * (left < 60.0F ? 0.85D : 0.35D));
        // After detonation the banner holds for 20 ticks past the last sample, then fades over 20
        // more, finishing before the 45-tick clear in tick.
        float fade = detonated ? Mth.clamp(1.0F - (world.getGameTime() - sampledAt - 20L) / 20.0F, 0.0F, 1.0F) : 1.0F;

        graphics.pose().pushPose();
        // Translating 600 along z draws the banner in front of GUI content at lower depth, and the
        // finally pops this pose even if drawing throws.
        graphics.pose().translate(0.0F, 0.0F, 600.0F);
        try {
        graphics.fill(x, y, x + width, y + 16, (int) (220.0F * fade) << 24 | 0x36161B);
        graphics.fill(x, y + 16, x + width, y + height, (int) (210.0F * fade) << 24 | 0x893140);
        graphics.hLine(x, x + width - 1, y, (int) (200.0F * fade) << 24 | 0xE26069);
        graphics.hLine(x, x + width - 1, y + 15, (int) (220.0F * fade) << 24 | 0xC84B58);
        // Each stripe strip is at least 15 pixels wide and grows with the banner; width 280 gives
        // 75.
        int stripes = Math.max(15, width / 2 - 65);
        // The scissor confines the stripes to the top band, and its finally keeps enable and
        // disable paired.
        graphics.enableScissor(x, y + 1, x + width, y + 16);
        try {
            // The scroll cycles through 0..23 with age and stays at 0 while screen effects are
            // off. Each strip is drawn 24 pixels wider than stripes to cover that range.
            int scroll = effectScale > 0.0F ? (age % 24) : 0;
            OriginalHud.region(graphics, "nuke_stripes_small", x + 3 - scroll, y + 3,
                    stripes + 24, 11, 10, 24, 229, 16, 248, 64, pulse * fade);
            OriginalHud.region(graphics, "nuke_stripes_small", x + width - stripes - 22 + scroll, y + 3,
                    stripes + 24, 11, 10, 24, 229, 16, 248, 64, pulse * fade);
        } finally {
            graphics.disableScissor();
        }

        OriginalHud.layer(graphics, "nuke_skull", x + width / 2 - 63, y + 2, 12, 12, fade);
        OriginalHud.layer(graphics, "nuke_skull", x + width / 2 + 51, y + 2, 12, 12, fade);
        int text = (int) (255.0F * fade) << 24 | 0xFFE7E8;
        // Text is skipped once the banner has almost faded out.
        if (fade > 0.05F) {
            graphics.drawCenteredString(mc.font,
                    Component.translatable(detonated ? "hud.zalvinex.mgb_impact"
                            : "hud.zalvinex.mgb_inbound"), x + width / 2, y + 4, text);
            // Ticks are shown as seconds with one decimal, zero-padded to four characters, so 90
            // ticks gives 04.5. Locale.ROOT keeps the dot as the decimal separator.
            String time = String.format(Locale.ROOT, "%04.1f", left / 20.0F);
            graphics.drawCenteredString(mc.font, time, x + width / 2, y + 18, text);
            // The caller text is cut to a quarter of the banner width minus 8 pixels and
            // right-aligned 5 pixels from the edge.
            String tag = mc.font.plainSubstrByWidth(caller, Math.max(0, width / 4 - 8));
            graphics.drawString(mc.font, tag, x + width - 5 - mc.font.width(tag), y + 18, text, false);
        }
        OriginalHud.region(graphics, "nuke_timer_bracket_top", x + width / 2 - 22, y + 16,
                44, 2, 0, 8, 264, 13, 264, 32, fade * 0.75F);
        OriginalHud.region(graphics, "nuke_timer_bracket_bottom", x + width / 2 - 22,
                y + height - 1, 44, 2, 0, 8, 264, 16, 264, 32, fade * 0.75F);
        } finally {
            graphics.pose().popPose();
        }
    }
}
