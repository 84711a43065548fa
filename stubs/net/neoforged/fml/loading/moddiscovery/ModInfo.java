// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.moddiscovery.ModInfo (plain, working).
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.language.IModInfo;

/** One mod as read from its META-INF/neoforge.mods.toml. */
public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final String version;

    public ModInfo(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        // The version is a plain String here, while NeoForge's ModInfo returns it as an
        // ArtifactVersion.
        return version;
    }
}
