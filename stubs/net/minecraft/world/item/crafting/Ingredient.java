// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.crafting.Ingredient (plain, working).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.Item;

/** The items a recipe slot (or an armour repair) accepts. */
public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private Ingredient(List<Item> items) {
    }
}
