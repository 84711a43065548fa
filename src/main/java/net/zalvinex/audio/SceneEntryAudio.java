/*
 * Plays the client-side audio for killstreak scenes: a one-second-debounced transition whoosh, an
 * entry stinger, one ambience or engine loop at a time, a cruise-missile intro and a
 * self-restarting cruise loop, plus gunship weapon-switch and low-health cues. Each client tick
 * runs `tick`, which compares the current world, player, tactical mode and unit against static
 * state and resets or rearms when any of them changes. Every sound started here is added to
 * `owned`, so `reset` can stop them all at once. The `loop` and `intro` fields each hold at most
 * one live instance, and the stop helpers clear them.
 */
package net.zalvinex.audio;

import java.util.ArrayList;
import java.util.List;

import net.zalvinex.render.AircraftCrashClient;
import net.zalvinex.render.StreakPresentation;
import net.zalvinex.render.TacticalClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class SceneEntryAudio {
    /**
     * The world seen on the previous tick; when it differs from the current one, `tick` runs a
     * full reset.
     */
    private static Level level;
    private static String mode = "";
    /**
     * The sentinel -1 means no unit or weapon is being tracked.
     */
    private static int unit = -1, weapon = -1;
    private static boolean entered;
    /**
     * Game time of the last damage warning; 0 means none has played yet.
     */
    private static long alarm;
    private static SimpleSoundInstance loop, intro;
    /**
     * Started sounds that may still be audible; `tick` prunes finished ones, but never the current
     * loop.
     */
    private static final List<SoundInstance> owned = new ArrayList<>();
    /**
     * Long.MIN_VALUE means no cruise loop has started.
     */
    private static long durationLoopStart = Long.MIN_VALUE;
    /**
     * State for suppressing repeated transition whooshes; `reset` clears it so a new world can
     * play the whoosh at once.
     */
    private static Level selectLevel;
    private static String selectReward = "";
    private static long selectAt = Long.MIN_VALUE;

    private SceneEntryAudio() {}

    /**
     * Plays a non-positional one-shot looked up through NativeAudio.sfx under the "scene/" prefix,
     * with RADIO passed as the second argument, and records it for `reset`.
     */
    private static void once(String alias, float volume) {
        SimpleSoundInstance sound = SimpleSoundInstance.forUI(NativeAudio.sfx("scene/" + alias, StreakSounds.RADIO.get()), 1F, volume);
        Minecraft.getInstance().getSoundManager().play(sound);
        owned.add(sound);
    }

    /**
     * Only the chopper_gunner and gunship rewards get a whoosh; for example, calls at game times
     * 100 and 115 play once, but a further call at 120 plays again because 20 ticks have passed.
     */
    public static void transition(String reward) {
        if (!(reward.equals("chopper_gunner") || reward.equals("gunship"))) return;
        var minecraft = Minecraft.getInstance();
        var world = minecraft.level;
        if (world == null) return;
        long time = world.getGameTime();
        // Skip a repeated whoosh for the same reward within one second
        if (world == selectLevel && reward.equals(selectReward) && selectAt != Long.MIN_VALUE && time >= selectAt && time - selectAt < 20L) return;
        selectLevel = world;
        selectReward = reward;
        selectAt = time;
        once("mp_killstreak_transition_whoosh", 0.45F);
    }

    /**
     * Does nothing while any loop exists, so this ambience and the cruise loop can never overlap;
     * it plays as a looping, relative, unattenuated AMBIENT sound at volume 0.32.
     */
    private static void loop(String alias) {
        if (loop != null) return;
        var event = NativeAudio.sfx("scene/" + alias, StreakSounds.JET.get());
        loop = new SimpleSoundInstance(event.getLocation(), SoundSource.AMBIENT, .32F, 1F, SoundInstance.createUnseededRandom(), true, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
        Minecraft.getInstance().getSoundManager().play(loop);
        owned.add(loop);
    }

    private static void cruiseOnce() {
        intro = SimpleSoundInstance.forUI(StreakSounds.CRUISE_NATIVE_INTRO.get(), 1F, .7F);
        Minecraft.getInstance().getSoundManager().play(intro);
        owned.add(intro);
    }

    /**
     * Plays the looping cruise sound on the PLAYERS channel and restarts it when it falls silent;
     * muting the master or players volume drops the loop instead.
     */
    private static void durationLoop() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.isPaused()) return;
        if (minecraft.options.getSoundSourceVolume(SoundSource.MASTER) <= 0 || minecraft.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0) {
            stopLoop();
            return;
        }
        long time = minecraft.level.getGameTime();
        // A new loop gets 40 ticks before an inactive report counts; after that, an inactive loop
        // is cleared and replaced on the same tick.
        if (loop != null && time - durationLoopStart >= 40L && !minecraft.getSoundManager().isActive(loop)) stopLoop();
        if (loop != null) return;
        loop = new SimpleSoundInstance(StreakSounds.CRUISE_NATIVE_PLAYER.value().getLocation(), SoundSource.PLAYERS, .6F, 1F, SoundInstance.createUnseededRandom(), true, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
        durationLoopStart = time;
        minecraft.getSoundManager().play(loop);
        owned.add(loop);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // While a crash is active, everything else on this tick is skipped.
        if (AircraftCrashClient.active()) { stopLoop(); stopIntro(); return; }
        var minecraft = Minecraft.getInstance();
        if (minecraft.level != level || minecraft.player == null || !minecraft.player.isAlive()) {
            reset();
            level = minecraft.level;
        }
        if (minecraft.level == null || minecraft.player == null) return;
        owned.removeIf(sound -> sound != loop && !minecraft.getSoundManager().isActive(sound));
        String nextMode = TacticalClient.remote() ? TacticalClient.state.mode() : "";
        // A new mode or unit rearms the entry stinger and restarts the loops for the new scene.
        if (!nextMode.equals(mode) || TacticalClient.state.entityId() != unit) {
            stopLoop();
            stopIntro();
            mode = nextMode;
            unit = TacticalClient.state.entityId();
            weapon = TacticalClient.state.weapon();
            entered = false;
        }
        // `entered` is shared: once the reward stinger has played, the cruise branch will not also
        // play its intro in the same scene.
        boolean scene = StreakPresentation.currentStage().equals("entry"), exit = StreakPresentation.currentStage().equals("exit");
        String reward = StreakPresentation.currentReward();
        if (scene && !entered && (reward.equals("chopper_gunner") || reward.equals("gunship"))) {
            entered = true;
            once(reward.equals("gunship") ? "iw9_gunship_plr_intro" : "mp_killstreak_apache_transition_lr", .65F);
        }
        if (mode.equals("cruise") && !exit) {
            if (scene && !entered) { entered = true; cruiseOnce(); }
            if (!scene) { stopIntro(); durationLoop(); }
            return;
        }
        if (exit) stopIntro();
        if (exit || !(mode.equals("chopper") || mode.equals("gunship"))) { stopLoop(); return; }
        // The chopper loop starts at once, but the gunship loop waits until the entry stage ends
        // or `elapsed` reaches 2.8 / 0.04 = 70.
        if (mode.equals("chopper") || !scene || StreakPresentation.elapsed() >= 2.8F / .04F) loop(mode.equals("chopper") ? "veh_apache_killstreak_amb_lr" : "iw8_ks_ac130_lp");
        if (mode.equals("gunship") && weapon != TacticalClient.state.weapon()) { weapon = TacticalClient.state.weapon(); once("iw8_ks_ac130_weaponswitch", .6F); }
        // Below 35 health, the warning repeats at most once per 120 ticks, and the first one plays
        // immediately because `alarm` is 0.
        if (mode.equals("gunship") && TacticalClient.state.health() < 35 && (alarm == 0 || minecraft.level.getGameTime() - alarm >= 120)) { alarm = minecraft.level.getGameTime(); once("ks_ac130_damage_warning", .55F); }
    }

    private static void stopLoop() {
        if (loop != null) { Minecraft.getInstance().getSoundManager().stop(loop); owned.remove(loop); loop = null; }
        durationLoopStart = Long.MIN_VALUE;
    }

    private static void stopIntro() {
        if (intro != null) { Minecraft.getInstance().getSoundManager().stop(intro); owned.remove(intro); intro = null; }
    }

    /**
     * Stops and forgets every sound started here and returns all state to its sentinels; it is
     * also called on a world change or player death.
     */
    public static void reset() {
        stopLoop();
        stopIntro();
        var manager = Minecraft.getInstance().getSoundManager();
        for (var sound : owned) manager.stop(sound);
        owned.clear();
        intro = loop = null;
        mode = "";
        weapon = unit = -1;
        entered = false;
        alarm = 0L;
        selectLevel = null;
        selectReward = "";
        selectAt = Long.MIN_VALUE;
    }
}
