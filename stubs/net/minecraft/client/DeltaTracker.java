// Stand-in for Minecraft 1.21.1's net.minecraft.client.DeltaTracker (plain, working).
package net.minecraft.client;

/** The fraction of a tick elapsed at the frame being drawn. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: the host sets the partial tick of each frame; a paused game keeps its last value. */
    final class Timer implements DeltaTracker {
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        /** Sets the partial tick of the next frame (host). */
        public void advance(float partialTick, boolean paused) {
            if (paused && !this.paused) {
                pausedPartialTick = this.partialTick;
            }
            this.paused = paused;
            this.partialTick = partialTick;
        }
    }
}
