package net.zalvinex.killstreaks;

import net.zalvinex.universal.KillstreakService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stored reward ({@code reward_<id>}): using it puts one of that reward into the player's stock. */
public final class KillstreakRewardItem extends Item {
    private final String rewardId;

    public KillstreakRewardItem(Properties properties, String rewardId) {
        super(properties);
        this.rewardId = rewardId;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // The claim refuses dead or spectating players, disabled rewards and a full stock.
            if (!KillstreakService.claimReward(serverPlayer, rewardId)) {
                return InteractionResultHolder.fail(stack);
            }
            stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
