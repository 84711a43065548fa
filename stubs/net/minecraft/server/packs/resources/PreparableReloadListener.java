// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.PreparableReloadListener (plain, working).
package net.minecraft.server.packs.resources;

/** Something that reloads its data when the resources reload (the host runs the reload in one step). */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
