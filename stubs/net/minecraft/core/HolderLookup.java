// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup (plain, working).
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries when data is saved or loaded (a RegistryAccess). */
    interface Provider {
    }
}
