/*
 * Places a sentry turret from a held item. The target is the space beside the clicked face: it
 * must be replaceable, sit on a sturdy top face, and have room for the turret. On the server,
 * TacticalRuntime spawns a SENTRY unit there, taking its remaining time and health from the
 * stack's custom data when present. The player is then notified, and the item is used up unless
 * the player is in creative mode.
 */
package net.zalvinex.killstreaks;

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
    /**
     * The item never stacks, so one stack holds at most one turret's saved Remaining and Health.
     */
    public SentryTurretItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level raw = context.getLevel();
        BlockPos place = context.getClickedPos().relative(context.getClickedFace());
        // These block checks run on both sides, before the server-only checks below.
        if (!raw.getBlockState(place).canBeReplaced()
                || !raw.getBlockState(place.below())
                        .isFaceSturdy(raw, place.below(), Direction.UP)) return InteractionResult.FAIL;
        if (!raw.isClientSide && raw instanceof ServerLevel level
                && context.getPlayer() instanceof ServerPlayer player) {
            if (TacticalRuntime.busy(player)) return InteractionResult.FAIL;
            // The box covers the target block plus 0.8 upward, so a space 1.8 blocks tall above
            // the floor must be free.
            if (!level.noCollision(new AABB(place).expandTowards(0, 0.8, 0))) return InteractionResult.FAIL;
            CompoundTag saved = context.getItemInHand().getOrDefault(DataComponents.CUSTOM_DATA,
                    CustomData.EMPTY).copyTag();
            Vec3 at = Vec3.atBottomCenterOf(place);
            // A saved Remaining is clamped to 1..2400, so 5000 becomes 2400 and 0 becomes 1; with
            // no saved value it gets the full 2400.
            TacticalUnitEntity turret = TacticalRuntime.spawn(player,
                    TacticalUnitEntity.Kind.SENTRY, at, at,
                    saved.contains("Remaining")
                            ? Math.max(1, Math.min(2400, saved.getInt("Remaining")))
                            : 2400);
            turret.heading = player.getYRot();
            if (saved.contains("Health")) turret.setHealth(Mth.clamp(saved.getFloat("Health"), 1.0f,
                    turret.getMaxHealth()));
            StreakNetwork.send(player,
                    new StreakPresentationPayload("sentry_gun", "confirmed", 18));
            // getPlayer() is non-null here because it matched ServerPlayer above.
            if (!context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(raw.isClientSide);
    }
}
