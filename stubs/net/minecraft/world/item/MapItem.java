// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.MapItem (plain, working).
package net.minecraft.world.item;

/** A filled map: nothing in the stand-in registers one, so a held map is never one. */
public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }
}
