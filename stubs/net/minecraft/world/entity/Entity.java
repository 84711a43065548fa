// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (plain, working).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0, 0, 0, 0, 0, 0);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb = INITIAL_AABB;
    private EntityDimensions dimensions;
    private float eyeHeight;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision, verticalCollision;
    private boolean onGround;
    private boolean noGravity, invulnerable, invisible, customNameVisible, shiftKeyDown;
    private Component customName;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.dimensions = getDimensions(Pose.STANDING);
        this.eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /** Keeps the previous position/rotation, counts the tick and burns down fire. */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (remainingFireTicks > 0) {
            // Water never puts fire out here and no entity is fire-immune, unlike the game's
            // baseTick.
            if (!level.isClientSide && remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
            remainingFireTicks--;
        }
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    // ---- position and movement ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()),
            Mth.lerp(partialTick, zo, getZ()));
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    /**
     * Moves by the given amount, stopped by solid blocks (every non-air, non-fluid block is a full cube) and by
     * entities that {@link #canBeCollidedWith} (unless already overlapping them), unless noPhysics is set;
     * updates onGround and the collision flags.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        // No step-up, sneak edge check, block effects or fall damage here, and x is always
        // resolved before z, whereas the game resolves the larger of x and z first.
        if (movement.lengthSqr() == 0) return;
        AABB box = getBoundingBox();
        List<AABB> obstacles = obstacles(box, box.expandTowards(movement.x, movement.y, movement.z));
        double dy = collide(box, movement.y, 1, obstacles);
        box = box.move(0, dy, 0);
        double dx = collide(box, movement.x, 0, obstacles);
        box = box.move(dx, 0, 0);
        double dz = collide(box, movement.z, 2, obstacles);
        horizontalCollision = dx != movement.x || dz != movement.z;
        verticalCollision = dy != movement.y;
        onGround = verticalCollision && movement.y < 0;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(dx != movement.x ? 0 : motion.x, dy != movement.y ? 0 : motion.y, dz != movement.z ? 0 : motion.z);
    }

    /** Boxes of the solid blocks and collidable entities in {@code area}, except entities already touching {@code box}. */
    private List<AABB> obstacles(AABB box, AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = Mth.floor(area.minX), x1 = Mth.floor(area.maxX);
        int y0 = Mth.floor(area.minY), y1 = Mth.floor(area.maxY);
        int z0 = Mth.floor(area.minZ), z1 = Mth.floor(area.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // A solid block holding fluid, such as a waterlogged one, is passable here; in
                    // the game its collision shape still blocks.
                    if (!level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty()) boxes.add(new AABB(pos));
                }
            }
        }
        for (Entity other : level.getEntities(this, area, other -> other.canBeCollidedWith()
            && !other.getBoundingBox().intersects(box))) {
            boxes.add(other.getBoundingBox());
        }
        return boxes;
    }

    /** How far {@code box} can go along one axis (0 x, 1 y, 2 z), up to {@code amount}, before an obstacle. */
    private static double collide(AABB box, double amount, int axis, List<AABB> obstacles) {
        final double epsilon = 1.0E-7;
        for (AABB o : obstacles) {
            if (amount == 0) return 0;
            boolean overlapX = o.maxX > box.minX + epsilon && o.minX < box.maxX - epsilon;
            boolean overlapY = o.maxY > box.minY + epsilon && o.minY < box.maxY - epsilon;
            boolean overlapZ = o.maxZ > box.minZ + epsilon && o.minZ < box.maxZ - epsilon;
            double min, max, boxMin, boxMax;
            if (axis == 0) {
                if (!overlapY || !overlapZ) continue;
                min = o.minX; max = o.maxX; boxMin = box.minX; boxMax = box.maxX;
            } else if (axis == 1) {
                if (!overlapX || !overlapZ) continue;
                min = o.minY; max = o.maxY; boxMin = box.minY; boxMax = box.maxY;
            } else {
                if (!overlapX || !overlapY) continue;
                min = o.minZ; max = o.maxZ; boxMin = box.minZ; boxMax = box.maxZ;
            }
            if (amount > 0 && min >= boxMax - epsilon) amount = Math.min(amount, min - boxMax);
            else if (amount < 0 && max <= boxMin + epsilon) amount = Math.max(amount, max - boxMin);
        }
        return amount;
    }

    /** Pushes this and {@code other} apart when they overlap (both must be pushable). */
    public void push(Entity other) {
        if (noPhysics || other.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max < 0.01) return;
        double length = Math.sqrt(max);
        dx = dx / length * Math.min(1.0, 1.0 / length) * 0.05;
        dz = dz / length * Math.min(1.0, 1.0 / length) * 0.05;
        if (isPushable()) push(-dx, 0.0, -dz);
        if (other.isPushable()) other.push(dx, 0.0, dz);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    /**
     * Checks only the block at the feet position now; the game uses a flag set each tick from the
     * whole bounding box.
     */
    public boolean isInWater() {
        return isInFluid(FluidTags.WATER, position());
    }

    public boolean isInWaterOrBubble() {
        return isInWater();
    }

    /**
     * Reads the fluid at the eye position at call time, where the game uses what it recorded on
     * the last tick.
     */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return isInFluid(fluid, getEyePosition());
    }

    private boolean isInFluid(TagKey<Fluid> fluid, Vec3 at) {
        return level.getFluidState(BlockPos.containing(at.x, at.y, at.z)).is(fluid);
    }

    // ---- rotation and looking ----

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    /** Turns by a mouse movement (in mouse units, 0.15 degrees each), as the client does for its player. */
    public void turn(double yaw, double pitch) {
        setYRot(getYRot() + (float) yaw * 0.15F);
        setXRot(getXRot() + (float) pitch * 0.15F);
        // Old rotation is set to the new one rather than shifted by the same delta as in the game,
        // so any pending interpolation is dropped.
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public double getEyeY() {
        return getY() + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight,
            Mth.lerp(partialTick, zo, getZ()));
    }

    /** The block this entity looks at within {@code distance}. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- size ----

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * Always STANDING here; the game reads the pose from synced data.
     */
    public Pose getPose() {
        return Pose.STANDING;
    }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    protected AABB makeBoundingBox() {
        return (dimensions == null ? type.getDimensions() : dimensions).makeBoundingBox(position);
    }

    /** Whether a camera at the given point is close enough to draw this entity. */
    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        // The game also multiplies by the entity's view scale here.
        size *= 64.0;
        return distance < size * size;
    }

    // ---- state flags ----

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * Riders are not consulted here; in the game a controlling player passenger decides.
     */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    /**
     * Team visibility of friendly invisibles is not checked here, unlike the game.
     */
    public boolean isInvisibleTo(Player player) {
        return !player.isSpectator() && isInvisible();
    }

    /**
     * Nothing in this stub sets shiftKeyDown, so this stays false; the game reads a synced flag.
     */
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Only generic kill damage gets past invulnerability here; the game uses the
     * bypasses-invulnerability tag and also grants fire and fall immunity by type.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypes.GENERIC_KILL) && !source.isCreativePlayer();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F));
    }

    // ---- damage ----

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** Plain entities take no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    // ---- names ----

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    /**
     * The game adds team formatting and a hover event to the name; this returns it bare.
     */
    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    // ---- tags ----

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- passengers and parts ----

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            for (Entity nested : passenger.getIndirectPassengers()) all.add(nested);
        }
        return all;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- removal ----

    public enum RemovalReason {
        /**
         * Only two of the game's removal reasons exist here; the unload and dimension-change ones
         * are absent.
         */
        KILLED,
        DISCARDED
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    protected void setRemoved(RemovalReason reason) {
        // Only records the first reason; the game also detaches riders and calls the level
        // callback and removal hook.
        if (removalReason == null) removalReason = reason;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    // ---- saving ----

    /** Writes position, motion, rotation, identity, flags, tags and the subclass data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Keys differ from the game's format: PosX, MotionX and Yaw style keys replace the Pos,
        // Motion and Rotation lists, Fire is an int not a short, and CustomName is plain text not
        // JSON.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putBoolean("OnGround", onGround);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String value : tags) list.add(StringTag.valueOf(value));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(CompoundTag tag) {
        // Stored motion and position are taken as they are; the game zeroes motion components
        // beyond 10 and rejects non-finite values.
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setPosRaw(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        setOldPosAndRot();
        onGround = tag.getBoolean("OnGround");
        remainingFireTicks = tag.getInt("Fire");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        for (Tag value : tag.getList("Tags", Tag.TAG_STRING)) tags.add(value.getAsString());
        setBoundingBox(makeBoundingBox());
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id=" + id + ", x=" + getX()
            + ", y=" + getY() + ", z=" + getZ() + "]";
    }
}
