// Stand-in for NeoForge 21.1's net.neoforged.neoforgespi.language.IModInfo (plain, working).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
