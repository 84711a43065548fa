// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLLoader (plain, working).
package net.neoforged.fml.loading;

public class FMLLoader {
    private static final LoadingModList LOADING_MOD_LIST = new LoadingModList();

    private FMLLoader() {
    }

    /** The discovered mods; discovery runs on first use (mixin config plugins ask before the mods load). */
    public static LoadingModList getLoadingModList() {
        host.ModLoader.discover();
        return LOADING_MOD_LIST;
    }
}
