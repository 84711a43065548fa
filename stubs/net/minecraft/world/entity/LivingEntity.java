// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (plain, working).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * A living entity: health and attributes, damage with invulnerability ticks, death through
 * {@link LivingDeathEvent}, effects, item use, and movement by gravity and friction.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float health;
    protected boolean dead;
    public int invulnerableTime;
    public int hurtTime;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public boolean swinging;
    public int swingTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean discardFriction;
    public float fallDistance;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH)
            .add(Attributes.KNOCKBACK_RESISTANCE)
            .add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR)
            .add(Attributes.STEP_HEIGHT)
            .add(Attributes.GRAVITY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    /** Sets health within [0, max]; health above zero also ends a death (a respawned player lives again). */
    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
        // Minecraft's setHealth only clamps and stores the value; clearing the dead flag here is
        // this stub's own step.
        if (this.health > 0.0F) dead = false;
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // ---- damage and death ----

    /**
     * Lowers health by {@code amount} (less a fifth per level of resistance). Within the 10 ticks after a hit
     * only the part above the last hit counts. At zero health the entity dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Armor, absorption and shield blocking are not applied here, unlike Minecraft, where they
        // also lower the damage.
        if (resistance != null) amount = Math.max(amount * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        if (amount <= 0.0F) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
            actuallyHurt(source, amount);
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) setHealth(getHealth() - amount);
    }

    /**
     * Posts {@link LivingDeathEvent}; unless it is cancelled the entity is dead and (players aside, whose
     * respawn the server handles) removed.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        // The entity is removed at once here, with no loot dropped. Minecraft keeps a dead mob for
        // a 20-tick death animation and drops its loot when it dies.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        // The 3-block safe distance is fixed here. Minecraft reads it, and the damage multiplier,
        // from the safe fall distance and fall damage multiplier attributes.
        int damage = Mth.ceil((distance - 3.0F) * damageMultiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Adds the effect, or replaces a weaker/shorter one of the same kind. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance previous = activeEffects.get(effect.getEffect());
        if (previous != null && (effect.getAmplifier() < previous.getAmplifier()
            || effect.getAmplifier() == previous.getAmplifier() && !longer(effect, previous))) {
            return false;
        }
        if (previous != null) effect.getEffect().value().removeAttributeModifiers(this);
        activeEffects.put(effect.getEffect(), effect);
        effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
        return true;
    }

    private static boolean longer(MobEffectInstance a, MobEffectInstance b) {
        if (b.isInfiniteDuration()) return false;
        return a.isInfiniteDuration() || a.getDuration() > b.getDuration();
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.value().removeAttributeModifiers(this);
        setHealth(getHealth());
        return true;
    }

    protected void tickEffects() {
        if (level().isClientSide) return;
        Iterator<MobEffectInstance> effects = new ArrayList<>(activeEffects.values()).iterator();
        while (effects.hasNext()) {
            MobEffectInstance effect = effects.next();
            if (!effect.tick(this) && activeEffects.get(effect.getEffect()) == effect) removeEffect(effect.getEffect());
        }
    }

    // ---- equipment and item use ----

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /** Starts the arm swing; {@code updateSelf} also tells the swinging player's own client (same here). */
    public void swing(InteractionHand hand, boolean updateSelf) {
        // The swing always restarts and nothing is sent, unlike Minecraft, which sends the swing
        // to players who can see the entity and restarts only once past half of the swing.
        swinging = true;
        swingTime = 0;
    }

    /** Starts using the item in {@code hand} for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /** Lets go of the use key: the item learns how much use time was left, then the use stops. */
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** Stops using the item without releasing it. */
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** One tick of item use: the item's use tick, then its finish when the time runs out. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(usedHand);
        if (held.isEmpty() || held.getItem() != useItem.getItem()) {
            stopUsingItem();
            return;
        }
        useItem = held;
        useItem.onUseTick(level(), this, useItemRemaining);
        if (!isUsingItem()) return;
        if (--useItemRemaining == 0 && !level().isClientSide) {
            ItemStack stack = useItem;
            stopUsingItem();
            ItemStack result = stack.finishUsingItem(level(), this);
            if (result != stack) setItemInHand(usedHand, result);
        }
    }

    // ---- rotation ----

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /** Turns the body toward the head; returns the value the next call starts from. */
    protected float tickHeadTurn(float bodyYaw, float headYaw) {
        float difference = Mth.wrapDegrees(bodyYaw - yBodyRot);
        yBodyRot += difference * 0.3F;
        float offset = Mth.clamp(Mth.wrapDegrees(getYRot() - yBodyRot), -75.0F, 75.0F);
        yBodyRot = getYRot() - offset;
        return headYaw;
    }

    // ---- dimensions ----

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    // ---- ticking and movement ----

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        tickEffects();
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        updatingUsingItem();
        aiStep();
        tickHeadTurn(yBodyRot, yHeadRot);
        float moved = (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    /** Runs the AI where this side owns the entity, then moves it. */
    public void aiStep() {
        if (isEffectiveAi()) serverAiStep();
        if (isControlledByLocalInstance()) travel(Vec3.ZERO);
        if (!level().isClientSide && isPushable()) pushEntities();
    }

    /** Pushes apart from the pushable entities this one overlaps. */
    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) push(other);
    }

    protected void serverAiStep() {
    }

    public boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return isEffectiveAi();
    }

    /** Moves by the delta movement, then applies gravity and friction (unless friction is discarded). */
    public void travel(Vec3 input) {
        // The input is ignored here; Minecraft adds it to the motion, scaled by movement speed and
        // the friction of the block below.
        Vec3 before = position();
        move(MoverType.SELF, getDeltaMovement());
        double fell = before.y - getY();
        if (!onGround() && fell > 0) fallDistance += (float) fell;
        if (onGround()) {
            if (fallDistance > 0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            fallDistance = 0;
        }
        Vec3 motion = getDeltaMovement();
        double y = motion.y - getGravity();
        if (discardFriction) {
            setDeltaMovement(motion.x, y, motion.z);
        } else {
            double horizontal = onGround() ? 0.546 : 0.91;
            setDeltaMovement(motion.x * horizontal, y * 0.98, motion.z * horizontal);
        }
    }

    @Override
    protected double getDefaultGravity() {
        AttributeInstance gravity = getAttribute(Attributes.GRAVITY);
        return gravity != null ? gravity.getValue() : 0.08;
    }

    public void setDiscardFriction(boolean discardFriction) {
        this.discardFriction = discardFriction;
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only health and hurt time are saved here; Minecraft also saves active effects,
        // attributes, death time and more.
        tag.putFloat("Health", getHealth());
        tag.putInt("HurtTime", hurtTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getInt("HurtTime");
    }
}
