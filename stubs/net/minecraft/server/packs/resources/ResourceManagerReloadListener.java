// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener (plain, working).
package net.minecraft.server.packs.resources;

/** A reload listener that does all its work in one call with the new resources. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        // Runs synchronously, unlike Minecraft's reload.
        onResourceManagerReload(manager);
    }
}
