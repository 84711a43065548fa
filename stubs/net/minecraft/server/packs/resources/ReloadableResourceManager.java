// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ReloadableResourceManager (plain, working).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The client's resources: the one pack is the classpath, where {@code ns:path} is the file
 * {@code assets/<ns>/<path>}.
 */
public class ReloadableResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ReloadableResourceManager.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
