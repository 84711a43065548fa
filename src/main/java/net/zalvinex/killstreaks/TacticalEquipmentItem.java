/*
 * One item class serves three operations, chosen by the constructor string. A "designator" is held
 * and released to aim a ray of up to 160 blocks and designate a target, and a "drop_marker" throws
 * a marker. Any other string throws a cluster mine. Every path runs through activate(), which
 * checks the player's busy state, research permission and server reward config before running the
 * operation, then consumes the item unless the player is in creative mode. stack() builds the
 * matching item carrying a reward id.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.zalvinex.universal.ResearchEffects;
import net.zalvinex.universal.StreakAirspace;
import net.zalvinex.universal.StreakNetwork;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.StreakServerConfig;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TacticalEquipmentItem extends Item {
    /**
     * The operation is compared by exact string; any value other than "designator" or
     * "drop_marker" behaves as a cluster mine.
     */
    private final String operation;

    public TacticalEquipmentItem(Properties properties, String operation) {
        super(properties.stacksTo(1));
        this.operation = operation;
    }

    public static ItemStack stack(String operation, String reward) {
        // An unknown operation gets the cluster mine item. The name comes from the reward, or from
        // UAV when the id is unknown.
        ItemStack stack =
                (operation.equals("designator")
                        ? ZalvinexMod.DESIGNATOR
                        : operation.equals("drop_marker")
                        ? ZalvinexMod.DROP_MARKER
                        : ZalvinexMod.CLUSTER_MINE).get().getDefaultInstance();
        CompoundTag tag = new CompoundTag();
        tag.putString("Reward", reward);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME,
                StreakReward.byId(reward).orElse(StreakReward.UAV).displayName());
        return stack;
    }

    /**
     * Returns true only when the operation ran and the stack was consumed; every refusal leaves
     * the stack untouched.
     */
    private boolean activate(ServerPlayer player, ItemStack stack, Vec3 target) {
        if (TacticalRuntime.busy(player)
                || !ResearchEffects.allowActivation(player)) {
            return false;
        }
        String id = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag().getString("Reward");
        // A missing or unknown stored id falls back to a default per operation: precision
        // airstrike, care package or cluster mine.
        StreakReward reward = StreakReward.byId(id)
                .orElse(operation.equals("designator")
                        ? StreakReward.PRECISION_AIRSTRIKE
                        : operation.equals("drop_marker")
                        ? StreakReward.CARE_PACKAGE
                        : StreakReward.CLUSTER_MINE);
        if (!StreakServerConfig.requireReward(player, reward.id())) {
            return false;
        }
        if (operation.equals("designator")) {
            if (!TacticalRuntime.designate(player, reward, target)) {
                return false;
            }
            StreakNetwork.send(player, new StreakPresentationPayload(
                    reward.id(), "designator_fire", 0));
        } else if (operation.equals("drop_marker")) {
            if (!StreakAirspace.player(player, reward)) {
                return false;
            }
            TacticalRuntime.throwMarker(player, reward);
        } else {
            // The mine starts 0.7 blocks ahead of the eyes and is thrown at 0.85 times the look
            // vector plus 0.15 upward, with a lifetime of 1200.
            Vec3 throwVec = player.getLookAngle();
            Vec3 mineStart =
                    player.getEyePosition()
                            .add(throwVec.scale(.7D));

            StreakNetwork.send(
                    player,
                    new StreakPresentationPayload(
                            "cluster_mine",
                            "confirmed",
                            NativeArsenalLibrary
                                    .THROW_DURATION
                    )
            );

            TacticalUnitEntity mine =
                    TacticalRuntime.spawnConfigured(
                            player,

                            TacticalUnitEntity.Kind
                                    .CLUSTER,

                            mineStart,
                            player.position(),

                            1200,

                            player.getYRot(),

                            NativeArsenalLibrary
                                    .THROW_RELEASE,

                            "",

                            throwVec
                                    .scale(.85D)
                                    .add(
                                            0D,
                                            .15D,
                                            0D
                                    )
                    );

            mine.stage(-21);
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return true;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Only the designator gets a long use duration, so it can be held until release; the other
        // operations act instantly.
        return operation.equals("designator") ? 72_000 : 0;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Only a designator on the server acts, and only after being held at least 6 ticks. For
        // example, releasing after 4 ticks leaves remaining at 71996, so 72000 − 71996 = 4 and
        // nothing happens.
        if (!operation.equals("designator")
                || !(user instanceof ServerPlayer player)
                || getUseDuration(stack, user) - remaining < 6) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        // The ray stops on block colliders and any fluid up to 160 blocks away. A miss does
        // nothing, and activate()'s result is not used.
        BlockHitResult hit = level.clip(new ClipContext(eye,
                eye.add(player.getLookAngle().scale(160D)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                player));
        if (hit.getType() != HitResult.Type.MISS) {
            activate(player, stack, hit.getLocation());
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() == null) {
            return InteractionResult.PASS;
        }
        // Clicking a block with the designator only starts holding it; the target is picked later
        // in releaseUsing().
        if (operation.equals("designator")) {
            context.getPlayer().startUsingItem(context.getHand());
            return InteractionResult.CONSUME;
        }
        if (context.getPlayer() instanceof ServerPlayer player) {
            // The click point is pushed 0.3 blocks out along the face normal, so the target sits
            // in front of the surface rather than inside it.
            activate(player, context.getItemInHand(), context.getClickLocation()
                    .add(Vec3.atLowerCornerOf(context.getClickedFace().getNormal()).scale(.3D)));
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (operation.equals("designator")) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Used in the air, the item casts an 18-block ray. A miss targets 3 blocks along the
            // look vector from the player's feet position, while a hit is offset 0.3 blocks off
            // the hit face.
            Vec3 start = player.getEyePosition();
            Vec3 end = start.add(player.getLookAngle().scale(18D));
            BlockHitResult hit = level.clip(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY,
                    player));
            activate(serverPlayer, stack, hit.getType() == HitResult.Type.MISS
                    ? player.position().add(player.getLookAngle().scale(3D))
                    : hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.3D)));
        }
        // Reports sided success whether or not activate() succeeded.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
