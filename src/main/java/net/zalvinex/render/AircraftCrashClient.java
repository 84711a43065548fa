/*
 * Runs the client side of an aircraft crash sequence. start checks a server payload, stores the
 * current level, player and (for the gunship) camera mode in static fields, hands the stage to
 * StreakPresentation and starts sounds. While active() holds, the renderer reads variant, camera,
 * attitude and origin. These come from the stored payload or, for non-gunship variants, from the
 * live unit entity. reset stops every sound started here, restores the saved camera when the level
 * and player are unchanged, and clears all state; start calls it before storing new state, so
 * sequences never overlap.
 */
package net.zalvinex.render;

import java.util.ArrayList;
import java.util.List;

import net.zalvinex.audio.SceneEntryAudio;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.AircraftCrashLibrary;
import net.zalvinex.universal.AircraftCrashPayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class AircraftCrashClient {
    /**
     * Payload of the running sequence, null when idle; attitude and origin dereference it, so they
     * must only be called while it is set.
     */
    private static AircraftCrashPayload context;
    private static ClientLevel world;
    private static LocalPlayer player;
    private static CameraType previousCamera;
    /**
     * Holds every sound started by once or loop, so reset can stop them.
     */
    private static final List<SoundInstance> sounds = new ArrayList<>();

    private AircraftCrashClient() {
    }

    static void start(AircraftCrashPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        TacticalClient.acceptWorld();
        // Rejects the payload when there is no live player in the payload's dimension, when
        // control is interrupted, when the variant lies outside GUNSHIP..APACHE_BULLET inclusive,
        // or when any position or angle is NaN or infinite.
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.player.isAlive() || MgbEffects.interruptingControl()
                || !minecraft.level.dimension().location().equals(payload.dimension())
                || payload.variant() < AircraftCrashLibrary.GUNSHIP || payload.variant() > AircraftCrashLibrary.APACHE_BULLET
                || !Double.isFinite(payload.x()) || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z()) || !Float.isFinite(payload.yaw())
                || !Float.isFinite(payload.pitch())) {
            return;
        }
        // Each variant accepts one duration: the gunship needs GUNSHIP_OUTRO, APACHE_MISSILE needs
        // 54 and any other accepted variant 67. The same value is passed to StreakPresentation as
        // the sequence length.
        int expected = payload.variant() == AircraftCrashLibrary.GUNSHIP ? AircraftCrashLibrary.GUNSHIP_OUTRO
                : payload.variant() == AircraftCrashLibrary.APACHE_MISSILE ? 54 : 67;
        if (payload.duration() != expected || payload.entityId() < 0) {
            return;
        }
        // Stops the sounds and restores the camera left by any earlier sequence before the new
        // state is stored.
        reset();
        context = payload;
        world = minecraft.level;
        player = minecraft.player;
        // Only the gunship remembers the player's camera mode, so reset restores the mode only
        // after a gunship sequence.
        previousCamera = payload.variant() == AircraftCrashLibrary.GUNSHIP ? minecraft.options.getCameraType() : null;
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        SceneEntryAudio.reset();
        StreakPresentation.start(payload.variant() == AircraftCrashLibrary.GUNSHIP ? "gunship"
                : "chopper_gunner", payload.variant() == AircraftCrashLibrary.GUNSHIP ? "crash_gunship"
                : payload.variant() == AircraftCrashLibrary.APACHE_MISSILE ? "crash_missile" : "crash_bullet", expected);
        // Abandon the sequence if the presentation did not take over.
        if (!active()) {
            reset();
            return;
        }
        // Plays a one-shot cue at gain 0.7 and, for helicopter variants, a looping engine sound at
        // 0.28; both are tracked in sounds.
        once(payload.variant() == AircraftCrashLibrary.GUNSHIP ? "gunship_outro" : "apache_player", 0.7F);
        if (payload.variant() != AircraftCrashLibrary.GUNSHIP) {
            loop("apache_heavy", 0.28F);
        }
        TacticalClient.impact(0.8F);
    }

    /**
     * True only while the stored level and player are still the current ones, the player is alive,
     * nothing interrupts control and the presentation stage name starts with crash_.
     */
    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        return context != null && minecraft.level == world
                && minecraft.player == player && player != null
                && player.isAlive() && !MgbEffects.interruptingControl()
                && StreakPresentation.currentStage().startsWith("crash_");
    }

    static int variant() {
        // Falls back to GUNSHIP when idle, so camera and movie take the gunship path instead of
        // dereferencing a null payload.
        return context == null ? AircraftCrashLibrary.GUNSHIP : context.variant();
    }

    static Matrix4f camera() {
        return variant() == AircraftCrashLibrary.GUNSHIP
                ? SceneEntryRenderer.gunshipOutroCamera(StreakPresentation.elapsed())
                : AircraftCrashLibrary.pilotCamera(variant(), StreakPresentation.elapsed());
    }

    static Quaternionf attitude() {
        Minecraft minecraft = Minecraft.getInstance();
        float yaw = context.yaw();
        float pitch = context.pitch();
        float roll = 0.0F;
        // Helicopter variants follow the live unit entity, interpolated to the current partial
        // tick, with roll taken from the unit's own clock. For the gunship, or when the entity is
        // not loaded, the payload's yaw and pitch are used with zero roll.
        if (variant() != AircraftCrashLibrary.GUNSHIP
                && minecraft.level.getEntity(context.entityId()) instanceof TacticalUnitEntity
                        unit) {
            float partial = minecraft.getTimer()
                    .getGameTimeDeltaPartialTick(true);
            yaw = unit.renderFlightYaw(partial);
            pitch = unit.renderFlightPitch(partial);
            roll = AircraftCrashLibrary.roll(variant(),
                    unit.nativeClock(partial));
        }
        return AircraftCrashLibrary.attitude(yaw, pitch, roll);
    }

    static Vec3 origin() {
        Minecraft minecraft = Minecraft.getInstance();
        // Uses the same fallback as attitude: the live unit's interpolated position when it is
        // loaded, otherwise the fixed payload coordinates.
        if (variant() != AircraftCrashLibrary.GUNSHIP
                && minecraft.level.getEntity(context.entityId()) instanceof TacticalUnitEntity unit) {
            return unit.getPosition(minecraft.getTimer()
                    .getGameTimeDeltaPartialTick(true));
        }
        return new Vec3(context.x(), context.y(), context.z());
    }

    private static void once(String role, float gain) {
        SoundEvent event = AircraftCrashLibrary.sound(role, 0);
        if (event == null) {
            return;
        }
        // The sound does not loop, has no distance attenuation and is relative to the listener at
        // offset zero, so it plays at the given gain wherever the camera is.
        final SimpleSoundInstance sound = new SimpleSoundInstance(
                event.getLocation(), SoundSource.PLAYERS, gain, 1.0F,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
        sounds.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void loop(String role, float gain) {
        SoundEvent event = AircraftCrashLibrary.sound(role, 0);
        if (event == null) {
            return;
        }
        // Identical to once except that the looping flag is set, so this sound keeps playing until
        // reset stops it.
        final SimpleSoundInstance sound = new SimpleSoundInstance(
                event.getLocation(), SoundSource.PLAYERS, gain, 1.0F,
                RandomSource.create(), true, 0, SoundInstance.Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
        sounds.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    static void reset() {
        Minecraft minecraft = Minecraft.getInstance();
        for (SoundInstance sound : sounds) {
            minecraft.getSoundManager().stop(sound);
        }
        sounds.clear();
        // The saved mode is only put back when the level and player are the same ones it was
        // stored with.
        if (previousCamera != null && minecraft.level == world
                && minecraft.player == player) {
            minecraft.options.setCameraType(previousCamera);
        }
        // Clearing context makes active() false and makes variant() fall back to GUNSHIP.
        context = null;
        world = null;
        player = null;
        previousCamera = null;
    }
}
