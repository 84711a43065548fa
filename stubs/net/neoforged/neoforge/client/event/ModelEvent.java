// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ModelEvent (plain, working).
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;

/** Mod-bus events of the model loading. */
public abstract class ModelEvent extends Event {
    /** Collects the custom geometry loaders into the host's map, by loader id. */
    public static class RegisterGeometryLoaders extends ModelEvent implements IModBusEvent {
        private final Map<ResourceLocation, IGeometryLoader<?>> loaders;

        public RegisterGeometryLoaders(Map<ResourceLocation, IGeometryLoader<?>> loaders) {
            this.loaders = loaders;
        }

        public void register(ResourceLocation key, IGeometryLoader<?> loader) {
            loaders.put(key, loader);
        }
    }
}
