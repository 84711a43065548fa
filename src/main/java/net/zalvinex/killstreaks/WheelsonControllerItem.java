/*
 * On right-click, spawns a remote-controlled wheelson unit in front of the player and links the
 * player's control to it. The client returns success at once, while the server does the checks:
 * the player's busy state, research permission, and a clear box at the spawn point. The server
 * then spawns the unit with a 2400-tick duration, faces it along the player's yaw, names and tags
 * it, gives it resistance, links control, and consumes the item unless the player is in creative
 * mode.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.ResearchEffects;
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

    public WheelsonControllerItem(
            Properties properties
    ) {

        super(
                properties.stacksTo(1)
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level,
            Player player,
            InteractionHand hand
    ) {

        ItemStack stack =
                player.getItemInHand(
                        hand
                );

        // The client only reports success; all spawning and checks happen on the server.
        if (level.isClientSide) {

            return InteractionResultHolder
                    .sidedSuccess(
                            stack,
                            true
                    );
        }

        if (!(level
                instanceof ServerLevel serverLevel)
                ||
                !(player
                        instanceof ServerPlayer owner)
        ) {

            return InteractionResultHolder.fail(
                    stack
            );
        }

        Vec3 spawn =
                player.position()
                        .add(
                                player.getLookAngle()
                                        .normalize()
                                        .scale(2D)
                        );

        if (TacticalRuntime
                .busy(
                        owner
                )
                ||

                !ResearchEffects
                        .allowActivation(
                                owner
                        )
        ) {

            return InteractionResultHolder.fail(
                    stack
            );
        }

        // Only the horizontal part of the look vector is used, and it is not normalised, so
        // looking up moves the spawn point closer. At 60 degrees of pitch the horizontal length is
        // 0.5, so the unit spawns 1.25 blocks away; looking straight up spawns it at the player's
        // own position.
        Vec3 direction =
                player.getLookAngle()
                        .multiply(
                                1D,
                                0D,
                                1D
                        );

        spawn =
                player.position()
                        .add(
                                direction
                                        .scale(2.5D)
                        );

        // The box is 1.7 blocks wide and 1.05 tall around the spawn point; if it collides with
        // anything, the use fails and nothing is consumed.
        AABB area =
                new AABB(
                        spawn.add(
                                        -.85D,
                                        0D,
                                        -.85D
                                ),

                        spawn.add(
                                .85D,
                                1.05D,
                                .85D
                        )
                );

        if (!serverLevel
                .noCollision(
                        area
                )) {

            return InteractionResultHolder.fail(
                    stack
            );
        }

        TacticalUnitEntity wheelson =
                TacticalRuntime.spawn(
                        owner,

                        TacticalUnitEntity.Kind
                                .WHEELSON,

                        spawn,

                        player.position(),

                        2400
                );

        // The spawn call can return null, in which case the item is kept.
        if (wheelson == null) {

            return InteractionResultHolder.fail(
                    stack
            );
        }

        // Places the unit exactly at the spawn point, facing the player's yaw with zero pitch.
        wheelson.moveTo(
                spawn.x,
                spawn.y,
                spawn.z,
                player.getYRot(),
                0F
        );

        wheelson.setCustomName(

                Component.translatable(

                        "entity.zalvinex.wheelson"
                )
        );

        wheelson.setCustomNameVisible(
                true
        );

        // Amplifier 2 is Resistance level III, and its 2400-tick duration matches the duration
        // passed to spawn.
        wheelson.addEffect(
                new MobEffectInstance(

                        MobEffects
                                .DAMAGE_RESISTANCE,

                        2400,

                        2
                )
        );

        wheelson.addTag(
                "zalvinex.wheelson_unit"
        );

        TacticalRuntime.linkControl(
                owner,
                wheelson
        );

        // Creative-mode players keep the controller.
        if (!owner.getAbilities()
                .instabuild) {

            stack.shrink(
                    1
            );
        }

        // On the server this yields CONSUME.
        return InteractionResultHolder
                .sidedSuccess(
                        stack,
                        false
                );
    }
}
