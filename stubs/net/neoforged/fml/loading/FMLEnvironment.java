// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLEnvironment (plain, working).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; set by host.ModLoader before the mod is constructed. */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
