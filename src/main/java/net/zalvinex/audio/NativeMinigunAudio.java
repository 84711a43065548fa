/*
 * Runs each client tick to keep one looping M134 spin sound for each player within 96 blocks who
 * is using the minigun, keyed by entity id. The current level and the id-to-loop map are shared
 * state, and both are wiped on a level change, on logout, when the local player is missing or
 * dead, or while MgbEffects.interruptingControl() is true. Each loop follows its player's eye
 * position and plays quieter until the spin-up is done.
 */
package net.zalvinex.audio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.render.MgbEffects;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class NativeMinigunAudio {
    private static ClientLevel world; private static final Map<Integer, Loop> LOOPS = new HashMap<>();
    private NativeMinigunAudio() {}
    private static boolean using(Player player) { return player.isAlive() && player.isUsingItem() && player.getUseItem().is(ZalvinexMod.M134_MINIGUN.get()); }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        // Entity ids belong to one level, so loops from the old level are stopped before the new
        // level is recorded.
        var mc = Minecraft.getInstance(); if (mc.level != world) { clear(); world = mc.level; }
        if (world == null || mc.player == null || !mc.player.isAlive() || MgbEffects.interruptingControl()) { clear(); return; }
        // While paused, loops are kept rather than stopped.
        if (mc.isPaused()) return;
        Set<Integer> active = new HashSet<>();
        // Compares squared distance to avoid a square root; the local player, at distance 0, is
        // included.
        for (AbstractClientPlayer p : world.players()) if (using(p) && p.distanceToSqr(mc.player) < 96 * 96d) {
            active.add(p.getId());
            // One loop per player, started only if none is running yet.
            if (!LOOPS.containsKey(p.getId())) { Loop s = new Loop(p); LOOPS.put(p.getId(), s); mc.getSoundManager().play(s); }
        }
        LOOPS.entrySet().removeIf(entry -> {
            // An entry survives only if its player is still active, the loop is not stopped and
            // the manager still plays it. Any other entry is stopped and removed, so a player who
            // keeps firing gets a new loop on the next tick.
            if (active.contains(entry.getKey()) && !entry.getValue().isStopped() && mc.getSoundManager().isActive(entry.getValue())) return false;
            mc.getSoundManager().stop(entry.getValue()); return true;
        });
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        final Player player;
        /**
         * Calling tick() once here sets position and volume before the manager first plays the
         * sound.
         */
        Loop(Player p) { super(NativeAudio.sfx("m134_spinloop", StreakSounds.SPIN.get()), SoundSource.PLAYERS, RandomSource.create()); player = p; looping = true; delay = 0; volume = .36f; pitch = 1f; attenuation = SoundInstance.Attenuation.LINEAR; tick(); }
        @Override public void tick() {
            if (player.level() != world || !using(player)) { stop(); return; }
            // Plays at .12 while the use time is below CHARGE_TICKS, then at .36.
            volume = player.getTicksUsingItem() < NativeArsenalLibrary.CHARGE_TICKS ? .12f : .36f;
            x = player.getX(); y = player.getEyeY(); z = player.getZ();
        }
    }

    /**
     * Resetting world makes the next client tick read the current level again.
     */
    public static void clear() { SoundManager m = Minecraft.getInstance().getSoundManager(); LOOPS.values().forEach(m::stop); LOOPS.clear(); world = null; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
}
