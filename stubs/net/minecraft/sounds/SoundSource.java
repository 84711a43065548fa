// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundSource (plain, working).
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    MASTER,
    PLAYERS,
    AMBIENT,
    VOICE
}
