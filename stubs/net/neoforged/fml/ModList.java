// Stand-in for NeoForge 21.1's net.neoforged.fml.ModList (plain, working).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods. Only the mods host.ModLoader loaded are present; optional integrations are absent. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Host: adds a loaded mod. */
    public void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }
}
