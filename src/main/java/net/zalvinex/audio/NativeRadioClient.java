/*
 * Plays server-sent radio voice clips one at a time on the client, with their subtitles. accept
 * filters each payload and merges it into a queue of at most 8 pending clips. Ending phases and
 * gated clips go to the front, and some of them cut off the clip that is playing. tick starts the
 * head of the queue once its delay has passed, then watches it until it finishes. Every gated clip
 * that is finished, skipped or evicted is reported to the server through ack. All state is static
 * and tied to one level and player; a change of either, or a logout, clears it.
 */
package net.zalvinex.audio;

import java.util.ArrayDeque;
import java.util.UUID;

import net.zalvinex.universal.NativePresentationConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class NativeRadioClient {
    /**
     * received drives the 400-tick expiry of ungated clips, and earliest is the tick before which
     * the clip may not start.
     */
    private record Pending(String reward, String phase, long received, long earliest, UUID gate, String faction) {}
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    private static ClientLevel world;
    private static Player pawn;
    private static SoundInstance playing;
    private static Pending current;
    /**
     * started is the tick the current clip began; nextVoice is the earliest tick for the next
     * clip, set 12 ticks after a clip ends.
     */
    private static long started, nextVoice;
    private static int selectedTicks;
    /**
     * Records whether the sound manager ever reported the clip as active, so a clip that never
     * starts is judged by time alone.
     */
    private static boolean startedPlaying;
    private static boolean gunshipDeparted;

    private NativeRadioClient() {}

    public static void accept(NativeVoicePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Ignore packets that are not meant for the living local player in this dimension.
        if (mc.level == null || mc.player == null || !mc.player.isAlive()
                || mc.player.getId() != payload.listenerId()
                || !mc.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // When radio is off or muted, or no sound exists for the event, the gate is acknowledged
        // at once so the server is not left waiting.
        if (!NativePresentationConfig.RADIO.get()
                || NativePresentationConfig.RADIO_VOLUME.get() == 0.0D
                || mc.options.getSoundSourceVolume(SoundSource.VOICE) == 0.0F
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) == 0.0F
                || NativeAudio.voiceEvent(payload.reward(), payload.phase(), payload.faction()) == null) {
            ack(payload.gate());
            return;
        }
        // A new level or player discards everything queued for the old one, without acknowledging
        // it.
        if (world != mc.level || pawn != mc.player) {
            clear();
            world = mc.level;
            pawn = mc.player;
        }
        // A gunship "response_parallel" resets the departed flag. A leave or timeout sets the flag
        // and acks and drops queued gunship mission lines; while the flag is set, new mission
        // lines are acked and dropped. The ready, enemy_call and friendly_call lines are exempt.
        if (payload.reward().equals("gunship")) {
            if (payload.phase().equals("response_parallel")) gunshipDeparted = false;
            boolean leaving = payload.phase().equals("leave_now") || payload.phase().equals("timeout_now");
            if (gunshipDeparted && gunshipMission(payload.phase())) {
                ack(payload.gate());
                return;
            }
            if (leaving) {
                gunshipDeparted = true;
                QUEUE.removeIf(p -> {
                    if (p.reward.equals("gunship") && gunshipMission(p.phase)) {
                        ack(p.gate);
                        return true;
                    }
                    return false;
                });
            }
        }
        // An ungated clip replaces any queued ungated clip with the same reward and phase, so
        // repeats do not pile up.
        QUEUE.removeIf(p -> p.gate.equals(NativeVoicePayload.NONE)
                && p.reward.equals(payload.reward()) && p.phase.equals(payload.phase()));
        // Makes room for the new entry by dropping from the back, and acknowledges each dropped
        // clip.
        while (QUEUE.size() >= 8) {
            Pending removed = QUEUE.removeLast();
            ack(removed.gate);
        }
        long now = world.getGameTime();
        // Delay is clamped to 0..160 ticks, e.g. 200 becomes now+160 and -5 becomes now.
        Pending pending = new Pending(payload.reward(), payload.phase(), now,
                now + Math.max(0, Math.min(160, payload.delay())), payload.gate(), payload.faction());
        boolean ending = payload.phase().endsWith("_now");
        // "response_parallel", or an ending phase that arrives while the same reward's response,
        // engage or gunship mission line plays, stops the current clip, acks it and jumps to the
        // front so it plays immediately.
        if (payload.phase().equals("response_parallel")
                || ending && current != null
                && current.reward.equals(payload.reward())
                && (current.phase.equals("response_parallel") || current.phase.equals("engage")
                || payload.reward().equals("gunship") && gunshipMission(current.phase))) {
            if (playing != null) mc.getSoundManager().stop(playing);
            if (current != null) ack(current.gate);
            playing = null;
            current = null;
            NativeRadioSubtitles.stop();
            nextVoice = now;
            QUEUE.addFirst(pending);
        } else if (ending) {
            nextVoice = now;
            QUEUE.addFirst(pending);
        } else {
            // Ungated clips wait in order, while gated clips go ahead of them because the server
            // is waiting on them.
            if (payload.gate().equals(NativeVoicePayload.NONE)) QUEUE.addLast(pending);
            else QUEUE.addFirst(pending);
        }
    }

    private static boolean gunshipMission(String phase) {
        return !phase.equals("ready") && !phase.equals("enemy_call")
                && !phase.equals("friendly_call");
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world == null) return;
        // Losing the level or player, or the player dying, drops all state.
        if (mc.level != world || mc.player != pawn || !pawn.isAlive()) {
            clear();
            return;
        }
        if (!NativePresentationConfig.RADIO.get()
                || NativePresentationConfig.RADIO_VOLUME.get() == 0.0D
                || mc.options.getSoundSourceVolume(SoundSource.VOICE) == 0.0F
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) == 0.0F) {
            // Unlike a level change, muting acknowledges the current clip and every queued gated
            // clip before clearing.
            if (current != null) ack(current.gate);
            QUEUE.forEach(p -> ack(p.gate));
            clear();
            return;
        }
        if (mc.isPaused()) return;
        long now = world.getGameTime();
        if (playing != null) {
            boolean active = mc.getSoundManager().isActive(playing);
            startedPlaying |= active;
            // Finish once the clip has stopped after starting, or after its expected
            // length plus a grace period, so a gate never waits forever on a silent sound.
            if (now - started <= selectedTicks + 60
                    && (!startedPlaying || now - started < Math.max(12, selectedTicks - 2) || active)) {
                return;
            }
            mc.getSoundManager().stop(playing);
            playing = null;
            NativeRadioSubtitles.stop();
            ack(current.gate);
            current = null;
            nextVoice = now + 12L;
        }
        // Ungated clips that wait more than 400 ticks are dropped silently.
        QUEUE.removeIf(p -> p.gate.equals(NativeVoicePayload.NONE) && now - p.received > 400L);
        // Only the head is checked, so a head with a later earliest tick holds back everything
        // behind it.
        if (QUEUE.isEmpty() || now < nextVoice || now < QUEUE.peekFirst().earliest) return;
        Pending next = QUEUE.removeFirst();
        SoundEvent sound = NativeAudio.voiceEvent(next.reward, next.phase, next.faction);
        if (sound == null) {
            ack(next.gate);
            return;
        }
        playing = new SimpleSoundInstance(sound.getLocation(), SoundSource.VOICE,
                (float) NativePresentationConfig.RADIO_VOLUME.get().doubleValue(), 1.0F, RandomSource.create(),
                false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        current = next;
        started = now;
        startedPlaying = false;
        mc.getSoundManager().play(playing);
        // When the sound has no resolved variant, the length comes from the event, and the
        // subtitle gets no clip id and stays hidden.
        selectedTicks = playing.getSound() == null
                ? NativeAudio.voiceTicks(next.reward, next.phase, next.faction)
                : NativeAudio.soundTicks(playing.getSound().getLocation().toString(), next.reward, next.phase);
        NativeRadioSubtitles.start(next.reward, next.phase,
                playing.getSound() == null ? null : playing.getSound().getLocation(), selectedTicks);
    }

    private static void ack(UUID gate) {
        // Ungated clips and a missing connection send nothing.
        if (!gate.equals(NativeVoicePayload.NONE) && Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new NativeVoiceFinishedPayload(gate));
        }
    }

    /**
     * Stops the current clip if it is gated and drops every gated clip still queued.
     */
    public static void cancelGate() {
        if (current != null && !current.gate.equals(NativeVoicePayload.NONE)) {
            if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
            playing = null;
            current = null;
            NativeRadioSubtitles.stop();
        }
        // Neither the stopped clip nor the dropped ones are acknowledged here.
        QUEUE.removeIf(p -> !p.gate.equals(NativeVoicePayload.NONE));
    }

    /**
     * Nothing is acknowledged here; callers that must release gates ack them first.
     */
    public static void clear() {
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
        playing = null;
        current = null;
        NativeRadioSubtitles.stop();
        QUEUE.clear();
        world = null;
        pawn = null;
        nextVoice = 0L;
        gunshipDeparted = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
