// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceManager (plain, working).
package net.minecraft.server.packs.resources;

/** The resources of the loaded packs. */
public interface ResourceManager extends ResourceProvider {
}
