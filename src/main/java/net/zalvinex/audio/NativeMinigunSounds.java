package net.zalvinex.audio;

/** Clears the M134 spin loops. */
public final class NativeMinigunSounds {
    private NativeMinigunSounds() {}

    /**
     * Delegates to NativeMinigunAudio.clear, which also resets the tracked level.
     */
    public static void clear() { NativeMinigunAudio.clear(); }
}
