// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.CreativeModeTabs (plain, working).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One key only; Minecraft's lists all vanilla tabs.
 */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("tools_and_utilities"));

    private CreativeModeTabs() {
    }
}
