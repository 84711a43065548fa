package net.zalvinex.killstreaks;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The standalone wheelson entity type ({@code zalvinex:wheelson}). The wheelson streak itself runs as a
 * {@link TacticalUnitEntity} of kind WHEELSON; this is the plain ground robot behind the type.
 */
public final class WheelsonEntity extends PathfinderMob {
    public WheelsonEntity(EntityType<? extends WheelsonEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }
}
