// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob (plain, working).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A mob: equipment slots, a navigation that walks it to a target, NoAI, and despawning far from players. */
public abstract class Mob extends LivingEntity {
    private static final double DESPAWN_DISTANCE = 128.0;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected PathNavigation navigation;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    @Override
    protected void serverAiStep() {
        checkDespawn();
        if (isRemoved()) return;
        // Only navigation ticks here; Minecraft's serverAiStep also runs the goal selectors and
        // the move, look and jump controls.
        navigation.tick();
    }

    /** Removes the mob when no player is within 128 blocks and {@link #removeWhenFarAway} agrees. */
    public void checkDespawn() {
        if (persistenceRequired || hasCustomName()) return;
        double nearest = Double.MAX_VALUE;
        for (Player player : level().players()) {
            if (!player.isSpectator()) nearest = Math.min(nearest, player.distanceToSqr(this));
        }
        if (nearest == Double.MAX_VALUE) return;
        // Only the instant removal past 128 blocks is kept. Minecraft also despawns mobs in
        // peaceful, and removes idle ones at random beyond 32 blocks.
        if (nearest > DESPAWN_DISTANCE * DESPAWN_DISTANCE && removeWhenFarAway(nearest)) discard();
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    /** A player's right click: the mob's own reaction. */
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        if (tag.contains("NoAI")) setNoAi(tag.getBoolean("NoAI"));
    }
}
