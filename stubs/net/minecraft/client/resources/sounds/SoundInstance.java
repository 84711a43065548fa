// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.SoundInstance (plain, working).
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: which sound event, where, how loud and whether it loops. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    /** Picks the sound file of the event; called by the sound manager when the sound starts. */
    void resolve(SoundManager manager);

    /** The sound file picked by {@link #resolve}, or null before that or when the event has no sounds. */
    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    int getDelay();

    float getVolume();

    float getPitch();

    default boolean canStartSilent() {
        return false;
    }

    default boolean canPlaySound() {
        return true;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
