// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.LevelResource (plain, working).
package net.minecraft.world.level.storage;

/** A file or folder inside the world folder, by its relative name. */
public class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
