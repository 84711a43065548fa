// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.LevelEvent (plain, working).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    /**
     * NeoForge types this as LevelAccessor, not Level.
     */
    public Level getLevel() {
        return level;
    }

    /** Posted on the game bus when a level has been loaded (server start). */
    public static class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    /** Posted on the game bus when a level is unloaded (server stop). */
    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
