/*
 * Runs a client-side detonation sequence for one strike at a time. start checks an incoming
 * payload, records the level, strike id, center and starting age, calls MgbWarning.detonated, and
 * plays the opening sounds and particles. The tick handler then advances age once per unpaused
 * client tick and spawns timed particle waves until age reaches DURATION. Both GUI render handlers
 * draw full-screen overlays and ember streaks from that same age. All state is static and shared,
 * and clear stops the tracked sounds and restores the idle state.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zalvinex.audio.StreakSounds;
import net.zalvinex.universal.MgbEffectPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Client-side dedicated nuke visuals and audio layered over the generic physical impact. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class MgbEffects {
    /**
     * Length of the sequence in ticks. An age equal to this value means nothing is running, so it
     * is also the idle value.
     */
    public static final int DURATION = 280;
    private static ClientLevel world;
    private static UUID strike;
    private static Vec3 center = Vec3.ZERO;
    /**
     * Ticks since detonation. It starts at DURATION so active() is false before any start call.
     */
    private static int age = DURATION;
    /**
     * Sounds started by play, kept so clear can stop them before they finish.
     */
    private static final List<SoundInstance> SOUNDS = new ArrayList<>();

    private MgbEffects() {
    }

    public static boolean active() {
        // Comparing against the current level makes a strike recorded in a previous level read as
        // inactive, even before tick notices the switch.
        return world != null && world == Minecraft.getInstance().level && age < DURATION;
    }

    public static boolean interruptingControl() {
        // True only during the first 20 ticks of a running sequence.
        return active() && age < 20;
    }

    public static Vec3 center() {
        return center;
    }

    public static float age(float partial) {
        return age + partial;
    }

    public static void start(MgbEffectPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // A payload for another dimension, with an age outside 0..DURATION-1, or with a non-finite
        // position is ignored, and any running sequence is left untouched.
        if (mc.level == null || !mc.level.dimension().location().equals(payload.dimension()) || payload.age() < 0
                || payload.age() >= DURATION || !Double.isFinite(payload.x()) || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())) {
            return;
        }
        // A repeat of the strike already running in this level is dropped, so sounds and particles
        // are not restarted.
        if (world == mc.level && payload.strike().equals(strike)) {
            return;
        }
        // A different strike replaces the current one, and its sounds are stopped first.
        clear();
        world = mc.level;
        strike = payload.strike();
        center = new Vec3(payload.x(), payload.y(), payload.z());
        // Taking age from the payload lets a client join partway through. For example, age 40
        // skips the opening sound stack and every timed wave before tick 40.
        age = payload.age();
        MgbWarning.detonated();
        TacticalClient.resetControl();
        TacticalClient.impact(3F);
        // The three impact sounds play only when the client catches the sequence within its first
        // 12 ticks, while the fire sound always plays.
        if (age < 12) {
            play(StreakSounds.MGB_IMPACT.get(), 0.9F);
            play(StreakSounds.MGB_BASS.get(), 0.8F);
            play(StreakSounds.MGB_SURROUND.get(), 0.6F);
        }
        play(StreakSounds.MGB_FIRE.get(), 0.6F);

        // Vanilla explosion and flash particles around the impact point.
        for (int i = 0; i < 4; i++) {
            // Four emitters sit on a 2x2 grid, where i%2 and i/2 each give an offset of -4.5 or
            // +4.5 blocks. For example, i=3 lands at x+4.5, z+4.5.
            world.addParticle(ParticleTypes.EXPLOSION_EMITTER, true,
                    center.x + ((i % 2) - 0.5D) * 9.0D, center.y + 5.0D,
                    center.z + ((i / 2) - 0.5D) * 9.0D, 0.0D, 0.0D, 0.0D);
        }
        world.addParticle(ParticleTypes.FLASH, true, center.x, center.y + 8.0D, center.z, 0.0D, 0.0D, 0.0D);
    }

    private static void play(SoundEvent event, float volume) {
        SoundInstance sound = SimpleSoundInstance.forUI(event, 1.0F, volume);
        SOUNDS.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    public static void clear() {
        for (SoundInstance sound : SOUNDS) {
            Minecraft.getInstance().getSoundManager().stop(sound);
        }
        SOUNDS.clear();
        world = null;
        strike = null;
        age = DURATION;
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
        if (age >= DURATION) {
            clear();
            return;
        }

        // tick holds the age before the increment, so a start with age 0 makes the first tick
        // handle tick 0.
        int tick = age++;
        RandomSource random = world.random;
        // TacticalClient.impact is called again at ticks 12 and 28, with the smaller value at 28.
        if (tick == 12 || tick == 28) {
            TacticalClient.impact(tick == 12 ? 2.6F : 1.9F);
        }
        if (tick < 28) {
            // During the first 28 ticks, five puffs per tick appear at random angles on a ring
            // that widens 0.9 blocks per tick, from radius 5 at tick 0 to 29.3 at tick 27. Their
            // height is spread up to the radius.
            double radius = 5.0D + tick * 0.9D;
            for (int i = 0; i < 5; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                world.addParticle(ParticleTypes.EXPLOSION, true,
                        center.x + Math.cos(angle) * radius, center.y + 3.0D + random.nextDouble() * radius,
                        center.z + Math.sin(angle) * radius, 0.0D, 0.0D, 0.0D);
            }
        }
        // On every third tick from 9 to 93, a ring of 32 evenly spaced clouds moves outward. The
        // radius grows 2.8 blocks per tick after tick 8, so tick 9 gives 2.8 and tick 93 gives
        // 238.
        if (tick >= 8 && tick < 95 && tick % 3 == 0) {
            double radius = (tick - 8) * 2.8D;
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI * 2.0D / 32.0D;
                world.addParticle(ParticleTypes.CLOUD, true,
                        center.x + Math.cos(a) * radius, center.y + 1.3D + random.nextDouble() * 3.0D,
                        center.z + Math.sin(a) * radius,
                        Math.cos(a) * 0.45D, 0.025D, Math.sin(a) * 0.45D);
            }
        }
        // Camera-local sparse embers and ash.
        if (tick > 10 && tick < 220 && mc.player != null) {
            // These particles spawn around the camera rather than the center, so they are visible
            // at any distance from the strike.
            Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
            // Five particles spawn per tick until tick 90 and two after that. Each index divisible
            // by 3 (0 and 3) gives a small flame, and the rest give ash.
            for (int i = 0; i < (tick < 90 ? 5 : 2); i++) {
                double x = eye.x + (random.nextDouble() - 0.5D) * 24.0D;
                double y = eye.y + random.nextDouble() * 10.0D;
                double z = eye.z + (random.nextDouble() - 0.5D) * 24.0D;
                world.addParticle(i % 3 == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.ASH,
                        true, x, y, z, 0.02D, -0.025D, 0.01D);
            }
        }
    }

    /**
     * Lowest priority with receiveCanceled makes this run after other handlers, even when one of
     * them cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void flash(RenderGuiEvent.Pre event) {
        // While a screen is open, screenFlash draws instead, so the flash is not drawn twice.
        if (Minecraft.getInstance().screen != null) {
            return;
        }
        drawFlash(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    @SubscribeEvent
    public static void screenFlash(ScreenEvent.Render.Post event) {
        drawFlash(event.getGuiGraphics(), event.getPartialTick());
    }

    private static void drawFlash(GuiGraphics graphics, float partial) {
        if (!active()) {
            return;
        }
        float time = age + partial;
        float scale = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        // White flash, dust haze and orange glow overlays, scaled by the screen effect setting.
        float whiteAlpha;
        // White alpha rises from 0.35 to about 0.99 over the first 4 ticks, holds at 1 until tick
        // 13, then falls to 0 by tick 47.
        if (time < 4.0F) {
            whiteAlpha = 0.35F + time * 0.16F;
        } else if (time < 13.0F) {
            whiteAlpha = 1.0F;
        } else {
            whiteAlpha = Mth.clamp(1.0F - (time - 13.0F) / 34.0F, 0.0F, 1.0F);
        }
        // The alpha byte is shifted into the top 8 bits of an ARGB colour, and a screen effect
        // scale of 0 removes the overlay.
        int white = (int) (whiteAlpha * 238.0F * scale);
        if (white > 0) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), white << 24 | 0xFFF5DD);
        }
        // The haze fades in over ticks 20 to 45, stays full until 100, then fades out by 260. For
        // example, time 180 gives 0.5, which is alpha 21 at full scale.
        float ash = Mth.clamp((time - 20.0F) / 25.0F, 0.0F, 1.0F)
                * Mth.clamp(1.0F - (time - 100.0F) / 160.0F, 0.0F, 1.0F);
        int dust = (int) (ash * 42.0F * scale);
        if (dust > 0) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), dust << 24 | 0x6C675C);
        }
        // The orange glow starts at alpha 45 and falls linearly to 0 at tick 100.
        int orange = (int) (Math.max(0.0F, 1.0F - time / 100.0F) * 45.0F * scale);
        if (orange > 0) {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), orange << 24 | 0xE86D39);
        }

        // Streaks appear only after tick 15 and only while screen effects are enabled.
        if (scale <= 0.0F || time < 15.0F) {
            return;
        }
        // Screen-space ember streaks drifting across the view.
        for (int i = 0; i < 26; i++) {
            // hash gives each streak index fixed values in 0..1, so a streak's position changes
            // only with time, not from frame to frame.
            float random = hash(i * 91 + 3);
            float speed = 0.5F + hash(i * 27 + 11) * 0.7F;
            // Sideways drift reaches at most about 119 pixels (0.5*0.85*280). Adding twice the
            // width keeps the dividend non-negative for GUI widths above about 60, so the modulo
            // wraps into 0..width-1.
            int x = (int) ((random * graphics.guiWidth() + time * (hash(i + 6) - 0.5F) * 0.85F
                    + graphics.guiWidth() * 2) % graphics.guiWidth());
            int y = (int) ((hash(i * 43 + 7) * graphics.guiHeight() + time * speed)
                    % graphics.guiHeight());
            // Alpha fades linearly over the whole DURATION. Every third streak is a brighter ember
            // two pixels tall, and the rest are dim one-pixel ash.
            int a = (int) (Math.max(0.0F, 1.0F - time / DURATION) * scale * (i % 3 == 0 ? 140 : 60));
            int color = a << 24 | (i % 3 == 0 ? 0xFFC482 : 0x2E2B28);
            graphics.fill(x, y, x + 1, y + (i % 3 == 0 ? 2 : 1), color);
        }
    }

    /**
     * The input is mixed as an integer, the sign bit is masked off, and the result is divided by
     * Integer.MAX_VALUE, which maps it into 0..1 inclusive.
     */
    private static float hash(int n) {
        int v = n * 73428767 ^ 0x05700_3FB;
        v = (v ^ (v >>> 13)) * 1274126177;
        return (v & 0x7FFF_FFFF) / (float) Integer.MAX_VALUE;
    }
}
