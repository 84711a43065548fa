// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths (plain, working).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the game folder that the host launcher starts in. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host: the launcher's game folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
