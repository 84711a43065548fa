// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.AreaEffectCloud (plain, working).
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** A cloud that waits, then lasts its duration while its radius changes by radiusPerTick. */
public class AreaEffectCloud extends Entity {
    private float radius = 3.0F;
    private int duration = 600;
    private int waitTime = 20;
    private float radiusPerTick;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        noPhysics = true;
        refreshDimensions();
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    /**
     * Defines no synced data; the game's cloud syncs radius, waiting state and particle.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Only ages, resizes and expires; the game's cloud also applies effects to entities inside.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        if (tickCount >= waitTime && radiusPerTick != 0.0F) {
            setRadius(radius + radiusPerTick);
            if (radius < 0.5F) discard();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(radius * 2.0F, 0.5F);
    }

    public void setRadius(float radius) {
        if (level() != null && !level().isClientSide) {
            this.radius = Math.clamp(radius, 0.0F, 32.0F);
            refreshDimensions();
        }
    }

    public float getRadius() {
        return radius;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    /**
     * Ignored; the game's cloud stores this particle.
     */
    public void setParticle(ParticleOptions particle) {
    }

    /**
     * Ignored; the game's cloud keeps its owner.
     */
    public void setOwner(LivingEntity owner) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        tickCount = tag.getInt("Age");
        duration = tag.getInt("Duration");
        waitTime = tag.getInt("WaitTime");
        radiusPerTick = tag.getFloat("RadiusPerTick");
        setRadius(tag.getFloat("Radius"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", tickCount);
        tag.putInt("Duration", duration);
        tag.putInt("WaitTime", waitTime);
        tag.putFloat("RadiusPerTick", radiusPerTick);
        tag.putFloat("Radius", radius);
    }
}
