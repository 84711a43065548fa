/*
 * Registers a juggernaut armor material and four armor items through deferred registers, and puts
 * the full set on a player. The items refer to the material holder, and the material is built only
 * when the register fires. Calling init only loads the class, which runs the static registrations.
 * equip walks the four slots, hands back whatever was worn and then fits the kit piece.
 */
package net.zalvinex.killstreaks;

import java.util.List;
import java.util.Map;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.universal.KillstreakService;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArmorKit {
    public static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(
            Registries.ARMOR_MATERIAL, "zalvinex");
    /**
     * The material gives defense 5/10/8/5 (and 10 for BODY) with no enchantability. Toughness is 5
     * and knockback resistance 0.7. Ingredient.EMPTY matches no item, so no item can repair it.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            MATERIALS.register("juggernaut", () -> new ArmorMaterial(
                    Map.of(ArmorItem.Type.HELMET, 5, ArmorItem.Type.CHESTPLATE, 10,
                            ArmorItem.Type.LEGGINGS, 8, ArmorItem.Type.BOOTS, 5,
                            ArmorItem.Type.BODY, 10),
                    0, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(
                            "zalvinex", "juggernaut"))), 5.0F, 0.7F));

    public static final DeferredItem<Item> HELMET = armor("juggernaut_helmet", ArmorItem.Type.HELMET);
    public static final DeferredItem<Item> CHEST = armor("juggernaut_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final DeferredItem<Item> LEGS = armor("juggernaut_leggings", ArmorItem.Type.LEGGINGS);
    public static final DeferredItem<Item> BOOTS = armor("juggernaut_boots", ArmorItem.Type.BOOTS);

    private static DeferredItem<Item> armor(String name, ArmorItem.Type type) {
        return ZalvinexMod.ITEMS.register(name,
                () -> (Item) new ArmorItem(MATERIAL, type, new Item.Properties().stacksTo(1)));
    }

    public static void init() {}

    public static void equip(ServerPlayer player) {
        // kit and slots are parallel arrays: index i pairs boots with FEET up to the helmet with
        // HEAD, and the loop bound of 4 depends on that length.
        DeferredItem<?>[] kit = {BOOTS, LEGS, CHEST, HELMET};
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < 4; i++) {
            ItemStack old = player.getItemBySlot(slots[i]);
            // The slot is emptied before the old stack is passed to giveItem, so that stack is out
            // of the slot while it is handed on.
            player.setItemSlot(slots[i], ItemStack.EMPTY);
            // Empty slots hand nothing back; the kit piece is fitted either way, replacing
            // whatever was there.
            if (!old.isEmpty()) KillstreakService.giveItem(player, old);
            player.setItemSlot(slots[i], kit[i].get().getDefaultInstance());
        }
    }
}
