package net.zalvinex.killstreaks;

import net.zalvinex.universal.KillstreakService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The killstreak tablet: using it opens the loadout terminal, like the terminal key. */
public final class KillstreakControllerItem extends Item {
    public KillstreakControllerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // The same answer as RequestTerminalStatePayload(true): the client opens the terminal screen.
            KillstreakService.sendTerminalState(serverPlayer, true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
