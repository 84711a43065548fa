// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity (plain, working).
package com.atsuishio.superbwarfare.entity.vehicle.base;

import java.util.List;

import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A vehicle: an entity with health that remembers the last damage it took and leaves the level once destroyed. Its
 * hit box is its bounding box turned with its yaw.
 */
public class VehicleEntity extends Entity {
    private float health = 100.0F;
    private DamageSource lastDamageSource;

    public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getFloat("Health");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || health <= 0.0F) {
            return false;
        }
        lastDamageSource = source;
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) {
            discard();
        }
        return true;
    }

    public float getHealth() {
        return health;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public List<OBB> getOBBs() {
        AABB box = getBoundingBox();
        return List.of(new OBB(new Vector3d((box.minX + box.maxX) / 2, (box.minY + box.maxY) / 2, (box.minZ + box.maxZ) / 2),
                new Vector3d(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2),
                new Quaterniond().rotateY(Math.toRadians(-getYRot()))));
    }
}
