/*
 * Declares the deferred registers and entries for the Headquarters terminal block, its block item,
 * its menu type, one reward item per selectable reward plus "mgb", and the creative tab. Items go
 * into ZalvinexMod.ITEMS, and static initialisation order fixes their order there: rewards first,
 * then the terminal item. register(bus) attaches only the block, menu and tab registers declared
 * here.
 */
package net.zalvinex.universal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.killstreaks.HeadquartersTerminalBlock;
import net.zalvinex.killstreaks.KillstreakRewardItem;
import net.zalvinex.killstreaks.StreakReward;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry holder for the Headquarters terminal, reward items and creative tab. */
public final class KillstreakContent {
    // Registered first, so the reward items are added to ITEMS before the terminal item.
    public static final Map<String, DeferredItem<KillstreakRewardItem>> REWARDS = registerRewards();

    /**
     * All three registers use the "zalvinex" namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("zalvinex");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "zalvinex");

    /** Block that opens the Headquarters terminal. */
    public static final DeferredBlock<HeadquartersTerminalBlock> HEADQUARTERS_TERMINAL =
            BLOCKS.registerBlock("headquarters_terminal", HeadquartersTerminalBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0F, 6.0F)
                            .sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /** Block item for the Headquarters terminal. */
    public static final DeferredItem<BlockItem> HEADQUARTERS_TERMINAL_ITEM =
            ZalvinexMod.ITEMS.register("headquarters_terminal",
                    () -> new BlockItem(HEADQUARTERS_TERMINAL.get(), new Item.Properties()));

    /** Menu type for the Headquarters terminal. */
    public static final DeferredHolder<MenuType<?>, MenuType<HeadquartersTerminalMenu>>
            HEADQUARTERS_TERMINAL_MENU =
            MENUS.register("headquarters_terminal",
                    () -> new MenuType<>(HeadquartersTerminalMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "zalvinex");

    /**
     * The icon looks up the "uav" entry of REWARDS, so "uav" must be among the registered reward
     * ids; the tab is placed after Tools and Utilities.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("killstreaks", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.zalvinex"))
                    .icon(() -> REWARDS.get("uav").get().getDefaultInstance())
                    .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
                    .displayItems((parameters, output) -> {
                        // The controller comes first, then every reward, then the remaining items.
                        Item starter = ZalvinexMod.CONTROLLER.get();
                        output.accept(starter);
                        REWARDS.values().forEach(reward -> output.accept(reward.get()));
                        // ITEMS is walked in registration order, and the controller and reward
                        // items already added are skipped, so each item is listed once.
                        for (var entry : ZalvinexMod.ITEMS.getEntries()) {
                            Item item = entry.get();
                            if (item != starter && !(item instanceof KillstreakRewardItem)) {
                                output.accept(item);
                            }
                        }
                    }).build());

    /**
     * Keeps StreakReward.SELECTABLE order with "mgb" last; the LinkedHashMap preserves that order
     * behind the unmodifiable view.
     */
    private static Map<String, DeferredItem<KillstreakRewardItem>> registerRewards() {
        Map<String, DeferredItem<KillstreakRewardItem>> result = new LinkedHashMap<>();
        for (StreakReward reward : StreakReward.SELECTABLE) {
            register(result, reward.id());
        }
        register(result, "mgb");
        return Collections.unmodifiableMap(result);
    }

    private static void register(
            Map<String, DeferredItem<KillstreakRewardItem>> result, String reward) {
        // Registers item "reward_<id>" that stacks to 64; the reward id is captured into each
        // KillstreakRewardItem.
        result.put(reward, ZalvinexMod.ITEMS.register("reward_" + reward,
                () -> new KillstreakRewardItem(new Item.Properties().stacksTo(64), reward)));
    }

    /**
     * Attaches the blocks, menus and tabs registers to the given bus; ZalvinexMod.ITEMS is not
     * attached here.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        MENUS.register(bus);
        TABS.register(bus);
    }

    private KillstreakContent() {
    }
}
