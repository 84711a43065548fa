/*
 * A card item that stores a streak reward id in its custom data. card() builds a named card for a
 * given reward. On the server, use() reads the id back, grants that reward as a bonus, and
 * consumes one card.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.universal.KillstreakService;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class RewardCardItem extends Item {
    public RewardCardItem(Properties properties) {
        super(properties);
    }

    public static ItemStack card(StreakReward reward) {
        ItemStack stack = ZalvinexMod.CARE_PACKAGE_REWARD.get()
                .getDefaultInstance();
        CompoundTag tag = new CompoundTag();
        // use() reads this "Reward" key back; the reward's display name becomes the stack's name.
        tag.putString("Reward", reward.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, reward.displayName());
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            String id = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                    CustomData.EMPTY).copyTag().getString("Reward");
            // A missing or unknown id falls back to a random package reward taken from
            // TacticalRuntime.
            StreakReward reward = StreakReward.byId(id)
                    .orElseGet(() -> TacticalRuntime.randomPackage(
                            serverPlayer.serverLevel().getServer(), false));
            // When the grant is refused, the card is kept and the use fails.
            if (!KillstreakService.grantBonus(serverPlayer, reward)) {
                return InteractionResultHolder.fail(stack);
            }
            stack.shrink(1);
        }
        // On the client this reports success without doing anything; the server's result decides
        // the outcome.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
