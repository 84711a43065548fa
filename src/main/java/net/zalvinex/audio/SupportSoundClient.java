/*
 * Plays on the client the long-range one-shot sounds the server sends as `SupportSoundPayload`,
 * applying its own distance falloff instead of vanilla attenuation. Each played sound is recorded
 * with an expiry game time, and at most 16 are kept. The client tick stops expired sounds, and a
 * level change or logout stops all of them. `world` records which level the tracked sounds belong
 * to.
 */
package net.zalvinex.audio;

import java.util.ArrayList;
import java.util.List;

import net.zalvinex.universal.NativeArsenalLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class SupportSoundClient {
    private record Active(SoundInstance sound, long expires) {}
    /**
     * Oldest first; the head is evicted when the cap of 16 is reached.
     */
    private static final List<Active> SOUNDS = new ArrayList<>();
    private static ClientLevel world;
    private SupportSoundClient() {}
    /**
     * Ignores payloads for another dimension and sounds that are neither the cruise blast nor a
     * listed one-shot. Also ignores non-finite values and non-positive radii.
     */
    public static void accept(SupportSoundPayload p) {
        Minecraft mc = Minecraft.getInstance(); boolean cruiseStatic = p.sound().equals(StreakSounds.CRUISE_NATIVE_BLAST.get().getLocation());
        if (mc.level == null || mc.player == null || !mc.level.dimension().location().equals(p.dimension())
                || !cruiseStatic && !SupportAudio.distantOneShot(p.sound())) return;
        if (!Double.isFinite(p.x()) || !Double.isFinite(p.y()) || !Double.isFinite(p.z()) || !Float.isFinite(p.radius())
                || !Float.isFinite(p.volume()) || !Float.isFinite(p.pitch()) || p.radius() <= 0.0F) return;
        // Sounds tracked for a previous level are stopped before any for the new one are added.
        if (world != mc.level) { clear(); world = mc.level; }
        // The cruise blast plays as a UI sound, so it is heard the same wherever the camera is,
        // with volume clamped to 0–2. It expires after 40 ticks.
        if (cruiseStatic) {
            SimpleSoundInstance sound = SimpleSoundInstance.forUI(StreakSounds.CRUISE_NATIVE_BLAST.get(), 1.0F,
                    Math.clamp(p.volume(), 0.0F, 2.0F));
            if (SOUNDS.size() >= 16) mc.getSoundManager().stop(SOUNDS.removeFirst().sound());
            mc.getSoundManager().play(sound); SOUNDS.add(new Active(sound, world.getGameTime() + 40L)); return;
        }
        // Distance is taken from the camera, not the player, so remote views hear relative to what
        // they see.
        double distance = mc.gameRenderer.getMainCamera().getPosition().distanceTo(new Vec3(p.x(), p.y(), p.z()));
        // The radius is capped at 640, the largest range the server assigns.
        double radius = Math.min(640.0F, p.radius()); if (distance >= radius) return;
        // Square-root falloff: at 128 blocks with radius 512, sqrt(0.75) ≈ 0.87 of the clamped
        // volume.
        float gain = (float)Math.sqrt(1.0 - distance / radius) * Math.clamp(p.volume(), 0.0F, 2.0F);
        // Attenuation is NONE because gain has already been computed above.
        SimpleSoundInstance sound = new SimpleSoundInstance(p.sound(), SoundSource.PLAYERS, gain,
                Math.clamp(p.pitch(), 0.25F, 4.0F), RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, p.x(), p.y(), p.z(), false);
        // Tracking lifetime in ticks: arsenal 400, mortar 60, airstrike fire 200, others 260.
        int ttl = NativeArsenalLibrary.positionalSound(p.sound()) ? 400 : StreakSounds.mortarOneShot(p.sound()) ? 60
                : p.sound().equals(StreakSounds.AIRSTRIKE_FIRE.get().getLocation()) ? 200 : 260;
        if (SOUNDS.size() >= 16) mc.getSoundManager().stop(SOUNDS.removeFirst().sound());
        mc.getSoundManager().play(sound);
        SOUNDS.add(new Active(sound, world.getGameTime() + ttl));
    }
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs every client tick; a changed level or a missing player stops everything.
        if (mc.level != world || mc.player == null) { clear(); return; }
        // Stops and forgets sounds whose expiry time has passed.
        if (world != null) SOUNDS.removeIf(s -> {
            if (world.getGameTime() <= s.expires()) return false;
            mc.getSoundManager().stop(s.sound()); return true;
        });
    }
    /**
     * Stops every tracked sound and forgets the level, so the next payload rebinds it.
     */
    private static void clear() { SoundManager manager = Minecraft.getInstance().getSoundManager(); SOUNDS.forEach(s -> manager.stop(s.sound())); SOUNDS.clear(); world = null; }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
}
