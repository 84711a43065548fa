// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.sounds.TickableSoundInstance (plain, working).
package net.minecraft.client.resources.sounds;

/** A sound that updates itself each tick and may stop itself. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
