/*
 * A hold-to-fire minigun item. use starts an item use that lasts far longer than any hold. Each
 * server tick of the hold, onUseTick plays a spin-up sound on the first tick. It waits out the
 * charge time and then fires a hitscan from the eye with random spread every FIRE_INTERVAL_TICKS.
 * Muzzle and brass effects appear on every fourth tick. Letting go plays the spin-down sound.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.NativeFxDelivery;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MinigunItem extends Item {
    public static final int FIRE_INTERVAL_TICKS = 1;

    public MinigunItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // onUseTick works out the ticks held from this value, so the two must stay in step.
        return 72_000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        if (!(livingEntity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) return;
        // remainingUseDuration counts down from the use duration, so this is the number of ticks
        // held so far.
        int usedTicks = getUseDuration(stack, player) - remainingUseDuration;
        if (usedTicks == 1) TacticalRuntime.sound(serverLevel, player.getEyePosition(),
                NativeAudio.sfx("m134_spinup", StreakSounds.SPIN.get()), 0.8f, 1f);
        // Nothing fires before CHARGE_TICKS. With an interval of 1 the modulo test always passes,
        // so it fires every tick after charging.
        if (usedTicks < NativeArsenalLibrary.CHARGE_TICKS
                || (usedTicks - NativeArsenalLibrary.CHARGE_TICKS) % FIRE_INTERVAL_TICKS != 0) return;

        // Effects follow usedTicks itself, not the charge offset, and appear on every fourth tick
        // only.
        if (usedTicks % 4 == 0) {
            NativeFxDelivery.emit(serverLevel, "m13421_muzzle",
                    NativeArsenalLibrary.minigunSocket(player, "tag_flash", usedTicks), .3f);
            NativeFxDelivery.emit(serverLevel, "m13421_brass",
                    NativeArsenalLibrary.minigunSocket(player, "tag_brass", usedTicks), .3f);
        }
        // Yaw spreads up to ±0.9 degrees and pitch up to ±0.6 degrees around the view direction.
        float yawSpread = (player.getRandom().nextFloat() - .5f) * 1.8f; float pitchSpread = (player.getRandom().nextFloat() - .5f) * 1.2f;
        TacticalRuntime.hitscan(player, player, player.getEyePosition(),
                Vec3.directionFromRotation(player.getXRot() + pitchSpread, player.getYRot() + yawSpread),
                128, 8, false);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // The spin-down plays on any release on the server, even before charging ends.
        if (level instanceof ServerLevel server && entity instanceof ServerPlayer player) TacticalRuntime.sound(server,
                player.getEyePosition(), NativeAudio.sfx("m134_spindown", StreakSounds.SPIN.get()), .5f, 1f);
    }
}
