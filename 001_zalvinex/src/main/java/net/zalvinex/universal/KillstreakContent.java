/*
 * Registers a stack-of-64 reward item for each selectable streak reward, plus an extra "mgb"
 * reward, on ZalvinexMod.ITEMS, keyed by reward id. It also defines one creative tab that lists
 * the controller item, then those rewards, then every other item of the mod. The rewards are
 * registered by the static initializer, so this class must be initialized while ZalvinexMod.ITEMS
 * still accepts entries. register(IEventBus) attaches only the tab register.
 */
package net.zalvinex.universal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.killstreaks.KillstreakRewardItem;
import net.zalvinex.killstreaks.StreakReward;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class KillstreakContent {
    public static final Map<String, DeferredItem<KillstreakRewardItem>> REWARDS = registerRewards();
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
        Registries.CREATIVE_MODE_TAB, "zalvinex"
    );

    /**
     * The icon needs a "uav" entry in REWARDS, so "uav" must be one of the selectable reward ids.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
        "killstreaks",
        () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.zalvinex"))
            .icon(() -> REWARDS.get("uav").get().getDefaultInstance())
            .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
            .displayItems((parameters, output) -> {
                var terminal = ZalvinexMod.CONTROLLER.get();
                output.accept(terminal);
                REWARDS.values().forEach(item -> output.accept(item.get()));
                // The controller and every reward item were already added above and are skipped
                // here, so no item appears twice.
                for (var entry : ZalvinexMod.ITEMS.getEntries()) {
                    var item = entry.get();
                    if (item != terminal && !(item instanceof KillstreakRewardItem)) {
                        output.accept(item);
                    }
                }
            })
            .build()
    );

    private KillstreakContent() {
    }

    private static Map<String, DeferredItem<KillstreakRewardItem>> registerRewards() {
        // LinkedHashMap keeps registration order, which is the order the tab shows rewards; "mgb"
        // is added last.
        var result = new LinkedHashMap<String, DeferredItem<KillstreakRewardItem>>();
        for (var reward : StreakReward.SELECTABLE) {
            register(result, reward.id());
        }
        register(result, "mgb");
        return Collections.unmodifiableMap(result);
    }

    /**
     * Item ids get a "reward_" prefix, so reward "uav" becomes "reward_uav".
     */
    private static void register(Map<String, DeferredItem<KillstreakRewardItem>> result, final String reward) {
        result.put(
            reward,
            ZalvinexMod.ITEMS.register(
                "reward_" + reward,
                () -> new KillstreakRewardItem(new Item.Properties().stacksTo(64), reward)
            )
        );
    }

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
