/*
 * Builds a fixed catalog of research nodes for killstreak rewards, filled once by the static
 * initializer: each reward gets one base node and any number of upgrade nodes. Each node receives
 * a sequential index, and that index is the node's bit in a ResearchMask. Lookups by id, by reward
 * and by category read two insertion-ordered maps. Costs combine experience levels with inventory
 * materials: affordable checks them, and pay removes them from the main inventory first and then
 * the offhand. saveNodes and loadNodes convert a mask to and from a list of node id strings, and
 * terminal costs are picked by current tier.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvinex.killstreaks.StreakReward;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ResearchCatalog {
    /**
     * Each title builds its translation key from the lowercased constant name, so FIREPOWER reads
     * "research.zalvinex.category.firepower".
     */
    public enum Category { RECON, SUPPORT, FIREPOWER, MODERNIZATION;
        public Component title() { return Component.translatable("research.zalvinex.category." + name().toLowerCase(Locale.ROOT)); }
    }
    /**
     * One material requirement: the item and how many of it a Cost needs.
     */
    public record Ingredient(Item item, int count) {}
    /**
     * The compact constructor stores an unmodifiable copy made with List.copyOf, so later edits to
     * the caller's list do not change the cost, and null entries are rejected.
     */
    public record Cost(int levels, List<Ingredient> materials) {
        public Cost { materials = List.copyOf(materials); }
        /**
         * && binds tighter than ||, so creative players pass outright. Everyone else needs enough
         * experience levels and, for each ingredient, a quantity total across main inventory and
         * offhand.
         */
        public boolean affordable(Player player) {
            return player.isCreative() || player.experienceLevel >= levels && materials.stream().allMatch(need -> quantity(player, need.item) >= need.count);
        }
        /**
         * Returns false and changes nothing when the cost is unaffordable. Creative players
         * succeed without losing anything. Only after the affordability check does it remove
         * items, so the removal loop can rely on the totals being there.
         */
        boolean pay(ServerPlayer player) {
            if (!affordable(player)) return false;
            if (player.isCreative()) return true;
            for (Ingredient need : materials) {
                int remaining = need.count;
                // Takes from main slots in slot order, using min(stack count, remaining) each
                // time. For example, a need of 10 iron with stacks of 6 and 8 takes all 6 from the
                // first stack and 4 from the second.
                for (int slot = 0; slot < Inventory.INVENTORY_SIZE && remaining > 0; slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (stack.is(need.item)) {
                        int used = Math.min(stack.getCount(), remaining);
                        stack.shrink(used);
                        remaining -= used;
                    }
                }
                // The affordability check counted the offhand, so whatever is still owed here is
                // at most the offhand stack. With 7 in the main slots, 5 in the offhand and a need
                // of 10, the offhand shrinks by 3.
                if (remaining > 0) player.getOffhandItem().shrink(remaining);
            }
            // A negative amount removes levels. A zero-level cost skips the call.
            if (levels > 0) player.giveExperienceLevels(-levels);
            // Marks the inventory changed and broadcasts the menu so the client sees the stacks
            // that were shrunk in place.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            return true;
        }
    }
    /**
     * index is the node's position in BY_ID and its mask bit. base is true for the research that
     * unlocks a reward itself and false for its upgrades. reward is null only for the mgb node.
     */
    public record Node(int index, String id, StreakReward reward, Category category, int tier, Cost cost, boolean base) {
        /**
         * A mask with just this node's bit set.
         */
        public ResearchMask bit() { return ResearchMask.single(index); }
        /**
         * Base nodes show the reward's display name, or the mgb key when the reward is null.
         * Upgrade nodes use a key built from their dotted id, such as
         * "research.zalvinex.node.<rewardId>.xray.name".
         */
        public Component title() {
            return base
                    ? (reward == null ? Component.translatable("streak.zalvinex.mgb") : reward.displayName())
                    : Component.translatable("research.zalvinex.node." + id + ".name");
        }
        public Component description() { return Component.translatable("research.zalvinex.node." + id + ".description"); }
    }
    /**
     * Groups a reward's base research node with the costs to call and repair it and its upgrade
     * nodes, already sorted in DISPLAY_ORDER.
     */
    public record Definition(StreakReward reward, Node research, Cost call, Cost repair, List<Node> upgrades) {}
    /**
     * Upgrade spec used only while defining; define turns each one into a Node with the reward's
     * id as prefix.
     */
    private record Upgrade(String id, int tier, Cost cost) {}

    /**
     * Sorts by tier, then by level cost, then by index. ADVANCED_UAV's upgrades ender (tier 2),
     * nowhere (tier 3) and watcher (tier 4) therefore list in that order, not in declaration
     * order.
     */
    private static final Comparator<Node> DISPLAY_ORDER = Comparator.comparingInt(Node::tier)
            .thenComparingInt(node -> node.cost().levels())
            .thenComparingInt(Node::index);
    /**
     * Iteration order equals index order, because add gives each node the map size at the moment
     * it is inserted.
     */
    private static final Map<String, Node> BY_ID = new LinkedHashMap<>();
    /**
     * Keyed by the reward id, plus the extra "mgb" entry put directly in the static block.
     */
    private static final Map<String, Definition> REWARDS = new LinkedHashMap<>();
    /**
     * Costs for raising the terminal tier, chosen by current tier 0 through 3. None of them needs
     * experience levels.
     */
    private static final List<Cost> TERMINAL = List.of(
            cost(0, need(Items.COAL, 64), need(Items.COPPER_INGOT, 64), need(Items.IRON_INGOT, 32), need(Items.GOLD_INGOT, 32), need(Items.REDSTONE, 16), need(Items.LAPIS_LAZULI, 16), need(Items.DIAMOND, 8)),
            cost(0, need(Items.QUARTZ, 64), need(Items.BLAZE_ROD, 32), need(Items.ENDER_PEARL, 16), need(Items.NETHERITE_SCRAP, 1)),
            cost(0, need(Items.DRAGON_BREATH, 16), need(Items.END_STONE, 16), need(Items.CHORUS_FRUIT, 16), need(Items.SHULKER_SHELL, 8)),
            cost(0, need(Items.BEACON, 1), need(Items.ELYTRA, 1), need(Items.NETHERITE_INGOT, 1))
    );

    static {
        // The order of these calls fixes every node index: a base node first, then its upgrades in
        // the order written. Inserting or reordering a call shifts the bit each later node
        // occupies.
        define(StreakReward.UAV, Category.RECON, 0,
                cost(0, need(Items.REDSTONE, 5), need(Items.IRON_INGOT, 10)),
                cost(0, need(Items.REDSTONE, 3)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 1)),
                upgrade("xray", 2, cost(10, need(Items.SPECTRAL_ARROW, 15))),
                upgrade("ender", 3, cost(30, need(Items.ENDER_PEARL, 16), need(Items.ENDER_EYE, 8))),
                endurance(1));
        define(StreakReward.COUNTER_UAV, Category.RECON, 0,
                cost(0, need(Items.REDSTONE, 5), need(Items.IRON_INGOT, 10), need(Items.REDSTONE_TORCH, 3)),
                cost(0, need(Items.REDSTONE, 3)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 1), need(Items.REDSTONE_TORCH, 1)),
                upgrade("assault", 2, cost(10, need(Items.REDSTONE_TORCH, 8), need(Items.FERMENTED_SPIDER_EYE, 8))),
                upgrade("sonic", 3, cost(30, need(Items.SCULK_SHRIEKER, 5), need(Items.TURTLE_SCUTE, 5))),
                endurance(1));
        define(StreakReward.ADVANCED_UAV, Category.RECON, 2,
                cost(0, need(Items.REDSTONE, 10), need(Items.IRON_INGOT, 20), need(Items.DIAMOND, 10)),
                cost(0, need(Items.REDSTONE, 5)),
                cost(0, need(Items.REDSTONE, 5), need(Items.IRON_INGOT, 10), need(Items.DIAMOND, 1)),
                upgrade("nowhere", 3, cost(30, need(Items.SPECTRAL_ARROW, 64), need(Items.REDSTONE, 32))),
                upgrade("watcher", 4, cost(45, need(Items.END_CRYSTAL, 5), need(Items.NETHER_STAR, 1))),
                upgrade("ender", 2, cost(10, need(Items.ENDER_PEARL, 16), need(Items.ENDER_EYE, 8))),
                endurance(2));

        // SUPPORT rewards begin here. improvedCharge and endurance are shared upgrade recipes, so
        // these entries reuse identical costs.
        define(StreakReward.BOMB_DRONE, Category.SUPPORT, 0,
                cost(0, need(Items.REDSTONE, 10), need(Items.IRON_INGOT, 15), need(Items.GUNPOWDER, 5)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 5), need(Items.GUNPOWDER, 3)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 5), need(Items.GUNPOWDER, 3)),
                improvedCharge(),
                upgrade("poison", 3, cost(30, need(Items.SPIDER_EYE, 32), need(Items.GLOWSTONE_DUST, 16))),
                endurance(1));
        define(StreakReward.CLUSTER_MINE, Category.SUPPORT, 0,
                cost(0, need(Items.REDSTONE, 10), need(Items.IRON_INGOT, 15), need(Items.GUNPOWDER, 20)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 7), need(Items.GUNPOWDER, 4)),
                cost(0, need(Items.REDSTONE, 3), need(Items.IRON_INGOT, 7), need(Items.GUNPOWDER, 4)),
                improvedCharge(),
                upgrade("split", 3, cost(30, need(Items.GUNPOWDER, 16), need(Items.SLIME_BALL, 8))),
                upgrade("extra", 1, cost(5, need(Items.IRON_INGOT, 10), need(Items.GUNPOWDER, 10))));
        // CARE_PACKAGE has no endurance upgrade. Its three upgrades all come from the shared
        // helpers.
        define(StreakReward.CARE_PACKAGE, Category.SUPPORT, 0,
                cost(0, need(Items.REDSTONE, 15), need(Items.IRON_INGOT, 30), need(Items.COAL, 5)),
                cost(0, need(Items.REDSTONE, 5), need(Items.COAL, 5)),
                cost(0, need(Items.REDSTONE, 5), need(Items.COAL, 5)),
                luck(), teleport(), fastHands());
        // This endurance upgrade is spelled out with its own cost instead of using endurance(), so
        // it needs redstone blocks rather than redstone dust.
        define(StreakReward.OVERWATCH_HELO, Category.SUPPORT, 1,
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.GUNPOWDER, 16)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.IRON_BLOCK, 5), need(Items.GUNPOWDER, 16)),
                upgrade("scout", 2, cost(10, need(Items.REDSTONE, 10), need(Items.IRON_INGOT, 10))),
                upgrade("supply", 3, cost(30, need(Items.REDSTONE, 16), need(Items.IRON_INGOT, 30), need(Items.COAL, 10))),
                upgrade("endurance", 1, cost(5, need(Items.REDSTONE_BLOCK, 5), need(Items.REPEATER, 10))));
        define(StreakReward.EMERGENCY_AIRDROP, Category.SUPPORT, 2,
                cost(0, need(Items.REDSTONE, 45), need(Items.IRON_BLOCK, 10), need(Items.COAL, 15)),
                cost(0, need(Items.REDSTONE, 15), need(Items.COAL, 15)),
                cost(0, need(Items.REDSTONE, 15), need(Items.COAL, 15)),
                luck(), teleport(),
                upgrade("escort", 4, cost(45, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 32))),
                fastHands());
        define(StreakReward.SENTRY_GUN, Category.SUPPORT, 1,
                cost(0, need(Items.REDSTONE, 25), need(Items.IRON_INGOT, 25), need(Items.GUNPOWDER, 16)),
                cost(0, need(Items.REDSTONE, 10), need(Items.GUNPOWDER, 16)),
                cost(0, need(Items.REDSTONE, 10), need(Items.IRON_INGOT, 10), need(Items.GUNPOWDER, 16)),
                upgrade("continuous", 2, cost(10, need(Items.GUNPOWDER, 16), need(Items.REPEATER, 8))),
                upgrade("heavy", 3, cost(30, need(Items.GUNPOWDER, 32), need(Items.GLOWSTONE_DUST, 16))),
                endurance(1));

        // FIREPOWER rewards begin here. Every base research cost has zero levels, so within a tier
        // definitions() orders them by index, meaning declaration order.
        define(StreakReward.PRECISION_AIRSTRIKE, Category.FIREPOWER, 0,
                cost(0, need(Items.REDSTONE_BLOCK, 8), need(Items.IRON_BLOCK, 8), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 3), need(Items.GUNPOWDER, 16)),
                cost(0, need(Items.REDSTONE_BLOCK, 3), need(Items.GUNPOWDER, 16)),
                upgrade("crossfire", 2, cost(10, need(Items.IRON_BLOCK, 8), need(Items.GUNPOWDER, 32))),
                upgrade("smart", 3, cost(30, need(Items.REPEATER, 16), need(Items.SCULK_SENSOR, 8), need(Items.ENDER_EYE, 8))),
                upgrade("overload", 1, cost(5, need(Items.GUNPOWDER, 16), need(Items.GLOWSTONE_DUST, 8))));
        define(StreakReward.MORTAR_STRIKE, Category.FIREPOWER, 0,
                cost(0, need(Items.REDSTONE, 8), need(Items.IRON_INGOT, 16), need(Items.GUNPOWDER, 64)),
                cost(0, need(Items.IRON_INGOT, 8), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.IRON_INGOT, 8), need(Items.GUNPOWDER, 32)),
                upgrade("extra", 1, cost(5, need(Items.IRON_INGOT, 8), need(Items.GUNPOWDER, 16))),
                upgrade("second_sun", 2, cost(10, need(Items.IRON_INGOT, 24), need(Items.GUNPOWDER, 48))),
                upgrade("bunker", 3, cost(30, need(Items.DIAMOND, 16), need(Items.NETHERITE_SCRAP, 1))));
        define(StreakReward.SAE, Category.FIREPOWER, 1,
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 24), need(Items.GUNPOWDER, 128)),
                cost(0, need(Items.REDSTONE_BLOCK, 4), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 4), need(Items.GUNPOWDER, 32)),
                upgrade("squadron", 1, cost(5, need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 32), need(Items.REDSTONE_BLOCK, 8))),
                upgrade("charge", 2, cost(10, need(Items.GUNPOWDER, 32), need(Items.IRON_INGOT, 32))),
                upgrade("chemical", 3, cost(30, need(Items.SPIDER_EYE, 32), need(Items.WITHER_SKELETON_SKULL, 1), need(Items.PUFFERFISH, 8))));
        define(StreakReward.VTOL_JET, Category.FIREPOWER, 1,
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.GUNPOWDER, 16)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.IRON_BLOCK, 5), need(Items.GUNPOWDER, 16)),
                upgrade("endurance", 1, cost(5, need(Items.REDSTONE_BLOCK, 5), need(Items.REPEATER, 10), need(Items.IRON_BLOCK, 5))),
                upgrade("fire_control", 2, cost(10, need(Items.AMETHYST_SHARD, 16), need(Items.GOLD_INGOT, 16), need(Items.REDSTONE_BLOCK, 8))),
                upgrade("hercules", 3, cost(30, need(Items.GUNPOWDER, 64), need(Items.END_CRYSTAL, 8), need(Items.NETHERITE_INGOT, 8))));
        define(StreakReward.STEALTH_BOMBER, Category.FIREPOWER, 2,
                cost(0, need(Items.REDSTONE_BLOCK, 20), need(Items.IRON_BLOCK, 25), need(Items.GUNPOWDER, 64)),
                cost(0, need(Items.REDSTONE_BLOCK, 10), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 10), need(Items.IRON_BLOCK, 10), need(Items.GUNPOWDER, 32)),
                upgrade("special_ops", 2, cost(5, need(Items.REDSTONE_BLOCK, 25), need(Items.IRON_BLOCK, 30), need(Items.GUNPOWDER, 96))),
                upgrade("overpressure", 2, cost(10, need(Items.GUNPOWDER, 128), need(Items.GLOWSTONE_DUST, 64), need(Items.REDSTONE, 64))),
                upgrade("homing", 3, cost(30, need(Items.AMETHYST_SHARD, 32), need(Items.SCULK_SENSOR, 16))),
                upgrade("dark", 4, cost(45, need(Items.END_CRYSTAL, 5), need(Items.SCULK_SHRIEKER, 5), need(Items.NETHER_STAR, 1))));
        // Passing no upgrades gives JUGGERNAUT a Definition with an empty upgrade list.
        define(StreakReward.JUGGERNAUT, Category.FIREPOWER, 3,
                cost(0, need(Items.IRON_BLOCK, 64), need(Items.GUNPOWDER, 256)),
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 32), need(Items.GUNPOWDER, 128)),
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 32), need(Items.GUNPOWDER, 128)));

        // MODERNIZATION rewards begin here. Several use endurance recipes written inline whose
        // tier or materials differ from endurance().
        define(StreakReward.CRUISE_MISSILE, Category.MODERNIZATION, 0,
                cost(0, need(Items.IRON_INGOT, 64), need(Items.GUNPOWDER, 64), need(Items.REDSTONE, 64), need(Items.AMETHYST_SHARD, 16), need(Items.COPPER_INGOT, 16)),
                cost(0, need(Items.IRON_INGOT, 16), need(Items.GUNPOWDER, 16), need(Items.REDSTONE, 16), need(Items.AMETHYST_SHARD, 4), need(Items.COPPER_INGOT, 4)),
                cost(0, need(Items.IRON_INGOT, 16), need(Items.GUNPOWDER, 16), need(Items.REDSTONE, 16), need(Items.AMETHYST_SHARD, 4), need(Items.COPPER_INGOT, 4)),
                upgrade("endurance", 1, cost(5, need(Items.REDSTONE, 16), need(Items.REPEATER, 2))),
                upgrade("hellfire", 2, cost(10, need(Items.IRON_INGOT, 32), need(Items.GUNPOWDER, 32))),
                upgrade("charge", 3, cost(30, need(Items.GUNPOWDER, 64), need(Items.GLOWSTONE_DUST, 32))));
        define(StreakReward.WHEELSON, Category.MODERNIZATION, 1,
                cost(0, need(Items.IRON_INGOT, 32), need(Items.GUNPOWDER, 32), need(Items.REDSTONE, 32), need(Items.AMETHYST_SHARD, 16), need(Items.COPPER_INGOT, 16)),
                cost(0, need(Items.GUNPOWDER, 8), need(Items.REDSTONE, 8)),
                cost(0, need(Items.IRON_INGOT, 8), need(Items.GUNPOWDER, 8), need(Items.REDSTONE, 8), need(Items.AMETHYST_SHARD, 4), need(Items.COPPER_INGOT, 4)),
                upgrade("endurance", 1, cost(5, need(Items.REDSTONE, 16), need(Items.REPEATER, 2))),
                upgrade("armor", 2, cost(10, need(Items.DIAMOND, 16), need(Items.NETHERITE_SCRAP, 1))),
                upgrade("patrol", 3, cost(30, need(Items.SCULK_SENSOR, 4), need(Items.GOLD_INGOT, 8), need(Items.REDSTONE, 16), need(Items.LAPIS_LAZULI, 16), need(Items.AMETHYST_SHARD, 16))));
        define(StreakReward.CHOPPER_GUNNER, Category.MODERNIZATION, 2,
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 64)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.GUNPOWDER, 32)),
                cost(0, need(Items.REDSTONE_BLOCK, 5), need(Items.IRON_BLOCK, 5), need(Items.GUNPOWDER, 32)),
                upgrade("endurance", 2, cost(5, need(Items.REDSTONE, 16), need(Items.REPEATER, 2))),
                upgrade("armor", 2, cost(10, need(Items.DIAMOND, 32), need(Items.NETHERITE_SCRAP, 2))),
                upgrade("shadow", 3, cost(30, need(Items.SPECTRAL_ARROW, 64), need(Items.REDSTONE, 32), need(Items.IRON_INGOT, 32), need(Items.GUNPOWDER, 32), need(Items.GOLD_INGOT, 32))),
                upgrade("charlie", 4, cost(45, need(Items.SCULK_SHRIEKER, 5), need(Items.TURTLE_SCUTE, 5), need(Items.NETHERITE_INGOT, 5), need(Items.GUNPOWDER, 256), need(Items.NETHER_STAR, 1))));
        define(StreakReward.GUNSHIP, Category.MODERNIZATION, 2,
                cost(0, need(Items.REDSTONE_BLOCK, 32), need(Items.IRON_BLOCK, 48), need(Items.GUNPOWDER, 256)),
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.GUNPOWDER, 128)),
                cost(0, need(Items.REDSTONE_BLOCK, 16), need(Items.IRON_BLOCK, 24), need(Items.GUNPOWDER, 128)),
                upgrade("endurance", 2, cost(5, need(Items.REDSTONE_BLOCK, 8), need(Items.REPEATER, 32))),
                upgrade("armor", 2, cost(10, need(Items.DIAMOND_BLOCK, 8), need(Items.NETHERITE_INGOT, 2))),
                upgrade("coordination", 3, cost(30, need(Items.AMETHYST_SHARD, 64), need(Items.COPPER_BLOCK, 16), need(Items.GOLD_BLOCK, 16), need(Items.IRON_BLOCK, 16), need(Items.GUNPOWDER, 64))),
                upgrade("iron_maiden", 4, cost(45, need(Items.SCULK_SHRIEKER, 10), need(Items.TURTLE_SCUTE, 5), need(Items.NETHERITE_INGOT, 10), need(Items.GUNPOWDER, 512), need(Items.IRON_INGOT, 128), need(Items.REDSTONE, 128), need(Items.AMETHYST_SHARD, 64), need(Items.COPPER_INGOT, 64), need(Items.NETHER_STAR, 1))));

        // The mgb node is added without define. It is a base node with no reward, at tier 4,
        // costing four beacons to research. It takes the last index because it is added last.
        Node nuclear = add("mgb", null, Category.MODERNIZATION, 4, cost(0, need(Items.BEACON, 4)), true);
        // Its call and repair costs are identical and it has no upgrades. Because its reward is
        // null, it is reachable through definition(String) with "mgb".
        REWARDS.put("mgb", new Definition(null, nuclear,
                cost(0, need(Items.BEACON, 1), need(Items.DIAMOND, 32)),
                cost(0, need(Items.BEACON, 1), need(Items.DIAMOND, 32)), List.of()));
    }

    private ResearchCatalog() {}
    /**
     * Returns null for an unknown id.
     */
    public static Node node(String id) { return BY_ID.get(id); }
    /**
     * Snapshot of all nodes in index order. The caller cannot change the catalog through it.
     */
    public static List<Node> nodes() { return List.copyOf(BY_ID.values()); }
    /**
     * A null reward yields null instead of failing on reward.id().
     */
    public static Definition definition(StreakReward reward) { return reward == null ? null : REWARDS.get(reward.id()); }
    public static Definition definition(String id) { return REWARDS.get(id); }
    /**
     * Picks the category's base nodes, sorts them and maps each back to its Definition. Each base
     * node's id is the key of its REWARDS entry, so the lookup always finds a match: define uses
     * reward.id() for both, and mgb uses "mgb" for both.
     */
    public static List<Definition> definitions(Category category) {
        return BY_ID.values().stream()
                .filter(node -> node.base && node.category == category)
                .sorted(DISPLAY_ORDER)
                .map(node -> REWARDS.get(node.id))
                .toList();
    }
    /**
     * Sets bits 0 through size-1. This matches every node because indices are contiguous from
     * zero.
     */
    public static ResearchMask fullMask() { return ResearchMask.first(BY_ID.size()); }
    /**
     * Union of the bits of every base node, each upgrade excluded.
     */
    public static ResearchMask baseMask() {
        ResearchMask result = ResearchMask.EMPTY;
        for (Node node : BY_ID.values()) if (node.base()) result = result.union(node.bit());
        return result;
    }
    /**
     * An id that is not in the catalog reads as not unlocked.
     */
    public static boolean has(ResearchMask unlocked, String id) { Node node = node(id); return node != null && unlocked.contains(node.index); }
    /**
     * Null outside 0..3. A player already at tier 4, or any negative tier, has no further terminal
     * cost.
     */
    public static Cost terminalCost(int currentTier) {
        return currentTier < 0 || currentTier >= TERMINAL.size() ? null : TERMINAL.get(currentTier);
    }
    /**
     * Writes the ids of set bits in index order. Bits at or beyond the node count match no node
     * and are dropped.
     */
    public static ListTag saveNodes(ResearchMask mask) {
        ListTag result = new ListTag();
        for (Node node : BY_ID.values()) if (mask.contains(node.index)) result.add(StringTag.valueOf(node.id()));
        return result;
    }
    /**
     * Ids that are not in the catalog are skipped. A repeated id only unions the same bit again,
     * so duplicates do no harm.
     */
    public static ResearchMask loadNodes(ListTag nodes) {
        ResearchMask result = ResearchMask.EMPTY;
        for (Tag tag : nodes) {
            Node node = node(tag.getAsString());
            if (node != null) result = result.union(node.bit());
        }
        return result;
    }
    /**
     * Totals the item across the main slots below Inventory.INVENTORY_SIZE, then adds the offhand
     * stack. Armor slots are not counted. These are the same slots pay draws from.
     */
    public static int quantity(Player player, Item item) {
        int count = 0;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        if (player.getOffhandItem().is(item)) count += player.getOffhandItem().getCount();
        return count;
    }

    /**
     * Adds the base node before its upgrades, so the base always has the lowest index in its
     * group. Upgrade ids become "<rewardId>.<upgradeId>", and upgrades keep declaration order for
     * their indices but are stored sorted for display.
     */
    private static void define(StreakReward reward, Category category, int tier, Cost research, Cost call, Cost repair, Upgrade... upgrades) {
        Node base = add(reward.id(), reward, category, tier, research, true);
        List<Node> children = new ArrayList<>();
        for (Upgrade upgrade : upgrades) children.add(add(reward.id() + "." + upgrade.id, reward, category, upgrade.tier, upgrade.cost, false));
        List<Node> ordered = children.stream().sorted(DISPLAY_ORDER).toList();
        REWARDS.put(reward.id(), new Definition(reward, base, call, repair, ordered));
    }
    private static Node add(String id, StreakReward reward, Category category, int tier, Cost cost, boolean base) {
        // Refuses to assign an index past the mask's capacity. Because this runs inside static
        // initialization, the throw makes loading the class fail.
        if (BY_ID.size() >= ResearchMask.CAPACITY) throw new IllegalStateException("Expand the research network mask before adding more nodes.");
        // Using the current size as the index keeps indices contiguous from zero. fullMask and the
        // BY_ID iteration order both depend on that.
        Node node = new Node(BY_ID.size(), id, reward, category, tier, cost, base);
        BY_ID.put(id, node);
        return node;
    }
    private static Ingredient need(Item item, int count) { return new Ingredient(item, count); }
    /**
     * Wraps the varargs in List.of, and the Cost constructor copies that list again.
     */
    private static Cost cost(int levels, Ingredient... materials) { return new Cost(levels, List.of(materials)); }
    private static Upgrade upgrade(String id, int tier, Cost cost) { return new Upgrade(id, tier, cost); }
    /**
     * The standard endurance recipe, 5 levels plus 16 redstone and 2 repeaters, at a caller-chosen
     * tier.
     */
    private static Upgrade endurance(int tier) { return upgrade("endurance", tier, cost(5, need(Items.REDSTONE, 16), need(Items.REPEATER, 2))); }
    /**
     * Shared charge upgrade at tier 2 for 10 levels, used by BOMB_DRONE and CLUSTER_MINE.
     */
    private static Upgrade improvedCharge() { return upgrade("charge", 2, cost(10, need(Items.GUNPOWDER, 16), need(Items.GLOWSTONE_DUST, 8))); }
    /**
     * Shared luck upgrade used by the two supply-drop rewards, CARE_PACKAGE and EMERGENCY_AIRDROP.
     */
    private static Upgrade luck() { return upgrade("luck", 2, cost(10, need(Items.EMERALD, 16), need(Items.GOLD_INGOT, 8))); }
    private static Upgrade teleport() { return upgrade("teleport", 3, cost(30, need(Items.ENDER_PEARL, 16), need(Items.ENDER_EYE, 16))); }
    /**
     * The id "fast" becomes "<rewardId>.fast", and that drives its translation keys.
     */
    private static Upgrade fastHands() { return upgrade("fast", 1, cost(5, need(Items.SUGAR, 8))); }
}
