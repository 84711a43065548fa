// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent (plain, working).
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event attaching client extensions (custom renderers, armour models) to items. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            ITEMS.put(item, extensions);
        }
    }

    /** Host lookup: the extensions registered for an item, or {@link IClientItemExtensions#DEFAULT}. */
    public static IClientItemExtensions of(Item item) {
        return ITEMS.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }
}
