/*
 * Right-clicking spawns a remote-controlled Wheelson ground unit in front of the player on the
 * server, gives it a name, a tag and a resistance buff, and links the player to control it. The
 * controller is used up only when the spawn succeeds.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WheelsonControllerItem extends Item {
    public WheelsonControllerItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack controller = player.getItemInHand(hand);
        // The client reports success right away, so the spawn logic runs only on the server.
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(controller, true);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            Vec3 spawn = player.position().add(player.getLookAngle().normalize().scale(2.0));
            if (TacticalRuntime.busy(serverPlayer))
                return InteractionResultHolder.fail(controller);
            // `multiply(2.5, 0, 2.5)` drops the vertical part, so the distance shrinks when
            // looking up or down. For example, looking 60° down leaves a horizontal length of 0.5,
            // which gives a spawn point 1.25 blocks ahead.
            spawn = player.position().add(player.getLookAngle().multiply(2.5, 0, 2.5));
            // The footprint is a 1.7 × 1.7 box, 1.05 tall, with its base at the spawn point. Any
            // collision aborts the spawn and keeps the controller.
            if (!serverLevel.noCollision(new AABB(spawn.add(-0.85, 0, -0.85), spawn.add(0.85, 1.05, 0.85))))
                return InteractionResultHolder.fail(controller);
            TacticalUnitEntity wheelson = TacticalRuntime.spawn(serverPlayer, TacticalUnitEntity.Kind.WHEELSON, spawn, player.position(), 2400);
            if (wheelson == null)
                return InteractionResultHolder.fail(controller);
            // The unit is placed to face the player's yaw with zero pitch.
            wheelson.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot(), 0.0F);
            wheelson.setCustomName(Component.translatable("entity.zalvinex.wheelson"));
            wheelson.setCustomNameVisible(true);
            // Amplifier 2 is Resistance III. It lasts 2400 ticks, the same figure passed to
            // `spawn`.
            wheelson.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 2));
            wheelson.addTag("zalvinex.wheelson_unit");
            TacticalRuntime.linkControl(serverPlayer, wheelson);
            // The controller is consumed only after the unit exists and is linked, and never in
            // creative mode.
            if (!serverPlayer.getAbilities().instabuild) controller.shrink(1);
            return InteractionResultHolder.sidedSuccess(controller, false);
        }
        return InteractionResultHolder.fail(controller);
    }
}
