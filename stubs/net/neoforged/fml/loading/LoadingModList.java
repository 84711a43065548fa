// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.LoadingModList (plain, working).
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

/** The mods found on the class path; filled by host.ModLoader.discover(). */
public class LoadingModList {
    private final List<ModInfo> mods = new ArrayList<>();

    public List<ModInfo> getMods() {
        return mods;
    }
}
