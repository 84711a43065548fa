// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ArmorMaterial (plain, working).
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

/** Armour stats, registered in Registries.ARMOR_MATERIAL and referred to by Holder. */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
        Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {

    /** One armour texture layer, named by its asset location. */
    public record Layer(ResourceLocation assetName) {
    }
}
