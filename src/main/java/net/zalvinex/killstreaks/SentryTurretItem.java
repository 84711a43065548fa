/*
 * Places a sentry turret unit on the block face the player clicks. Placement checks run on both
 * sides first, and the server then checks the player's state and the free space. Next it reads
 * optional "Remaining", "ResearchNodes" and "Health" values from the stack's custom data and
 * spawns the sentry through TacticalRuntime with those values applied. Finally it sends the
 * confirmation presentation to the player and consumes the item, except in creative mode.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.ResearchCatalog;
import net.zalvinex.universal.ResearchEffects;
import net.zalvinex.universal.StreakNetwork;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SentryTurretItem extends Item {

    public SentryTurretItem(Properties properties) {
        // Limiting the stack to one item keeps each stack's custom data tied to a single sentry.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {

        Level level =
                context.getLevel();

        BlockPos place =
                context.getClickedPos()
                        .relative(
                                context.getClickedFace()
                        );

        // The target block must be replaceable, and the block below it must have a sturdy top
        // face. This check runs on the client as well, so both sides fail the same way.
        if (!level
                .getBlockState(place)
                .canBeReplaced()
                ||
                !level
                        .getBlockState(
                                place.below()
                        )
                        .isFaceSturdy(
                                level,
                                place.below(),

                                Direction.UP
                        )
        ) {

            return InteractionResult.FAIL;
        }

        // Spawning happens only on the server, and only for a real server player; other cases skip
        // straight to the sided result.
        if (!level.isClientSide
                &&
                level instanceof ServerLevel serverLevel
                &&
                context.getPlayer()
                        instanceof ServerPlayer player
        ) {

            if (
                    TacticalRuntime.busy(
                            player
                    )
                            ||

                            !ResearchEffects
                                    .allowActivation(
                                            player
                                    )
            ) {

                return InteractionResult.FAIL;
            }

            // The collision box is the target block grown 0.8 upward, so the space must be clear
            // to a height of 1.8 blocks.
            AABB collision =
                    new AABB(place)
                            .expandTowards(
                                    0D,
                                    0.8D,
                                    0D
                            );

            if (!serverLevel.noCollision(
                    collision
            )) {

                return InteractionResult.FAIL;
            }

            // A stack without custom data yields an empty tag, so every contains() check below is
            // false and the defaults apply.
            CompoundTag data =
                    context.getItemInHand()
                            .getOrDefault(

                                    DataComponents
                                            .CUSTOM_DATA,

                                    CustomData.EMPTY
                            )
                            .copyTag();

            Vec3 spawn =
                    Vec3.atBottomCenterOf(
                            place
                    );

            // The spawn duration is "Remaining" clamped to 1..2400, or 2400 if the key is absent;
            // for example, a stored 5000 is passed as 2400.
            TacticalUnitEntity sentry =
                    TacticalRuntime.spawn(
                            player,

                            TacticalUnitEntity.Kind
                                    .SENTRY,

                            spawn,
                            spawn,

                            data.contains(
                                    "Remaining"
                            )
                                    ? Math.max(
                                    1,
                                    Math.min(
                                            2400,
                                            data.getInt(
                                                    "Remaining"
                                            )
                                    )
                            )
                                    : 2400
                    );

            sentry.heading =
                    player.getYRot();

            if (data.contains(
                    "Remaining"
            )) {

                // Lifetime is then set directly from "Remaining" clamped to 1..3000, so a stored
                // 2800 is kept as 2800 here.
                sentry.lifetime =
                        Math.clamp(
                                data.getInt(
                                        "Remaining"
                                ),
                                1,
                                3000
                        );

                // Research nodes are restored only when "Remaining" is present; they are read as a
                // list of string tags.
                sentry.researchUpgrades =
                        ResearchCatalog
                                .loadNodes(
                                        data.getList(
                                                "ResearchNodes",
                                                CompoundTag.TAG_STRING
                                        )
                                );
            }

            if (data.contains(
                    "Health"
            )) {

                // Stored health is clamped to between 1 and the sentry's maximum, so a saved 0
                // cannot spawn a dead unit.
                sentry.setHealth(
                        Mth.clamp(
                                data.getFloat(
                                        "Health"
                                ),
                                1F,
                                sentry.getMaxHealth()
                        )
                );
            }

            StreakNetwork.send(
                    player,

                    new StreakPresentationPayload(
                            "sentry_gun",
                            "confirmed",
                            18
                    )
            );

            // Creative-mode players keep the item.
            if (!context.getPlayer()
                    .getAbilities()
                    .instabuild) {

                context.getItemInHand()
                        .shrink(1);
            }
        }

        // Gives SUCCESS on the client and CONSUME on the server, including when the server branch
        // was skipped.
        return InteractionResult.sidedSuccess(
                level.isClientSide
        );
    }
}
