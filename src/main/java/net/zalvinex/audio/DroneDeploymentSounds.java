/*
 * Plays one looping drone engine sound on the client, held in a static slot so repeated start()
 * calls do nothing until stop() ends it and clears the slot. The sound is relative and
 * unattenuated, so it stays at the listener, and it fades in over its first ticks.
 */
package net.zalvinex.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class DroneDeploymentSounds {
    private static Takeoff loop;
    private DroneDeploymentSounds() {}

    public static void start() {
        if (loop != null) return;
        loop = new Takeoff();
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    public static void stop() {
        if (loop != null) {
            loop.finish();
            Minecraft.getInstance().getSoundManager().stop(loop);
            loop = null;
        }
    }

    private static final class Takeoff extends AbstractTickableSoundInstance {
        private final ClientLevel world;
        private final LocalPlayer owner;
        private int ticks;
        Takeoff() {
            super(StreakSounds.BOMB_DRONE_ENGINE.get(), SoundSource.PLAYERS, RandomSource.create());
            var mc = Minecraft.getInstance();
            world = mc.level; owner = mc.player;
            relative = true; looping = true; attenuation = SoundInstance.Attenuation.NONE;
            volume = .10f; pitch = 1f;
        }
        void finish() { stop(); }
        @Override public boolean canStartSilent() { return true; }
        @Override public void tick() {
            var mc = Minecraft.getInstance();
            // The level and player captured at creation must still match. A sound stopped here
            // stays in the slot, so start() does nothing until stop() is called.
            if (mc.level != world || mc.player != owner || owner == null || !owner.isAlive()) { stop(); return; }
            // Only unpaused ticks count: each adds .055 to the .10 base, so after 10 ticks the
            // volume reaches the .65 cap.
            if (!mc.isPaused()) volume = Math.min(.65f, .10f + (++ticks * .055f));
        }
    }
}
