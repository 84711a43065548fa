package net.zalvinex.killstreaks;

import net.minecraft.world.phys.Vec3;

/** Local muzzle offset of the precision cannon, in model units. */
public final class PrecisionCannonMount {
    /**
     * Model units are scaled by 0.01, so 302.73 puts the muzzle about 3.03 blocks forward.
     */
    public static final double SOURCE_X = 302.73;
    public static final double SOURCE_Y = 2.69;
    public static final double SOURCE_Z = -9.67;

    private PrecisionCannonMount() {}

    /** Forward direction for the given yaw and pitch. */
    public static Vec3 direction(float yaw, float pitch) {
        return Vec3.directionFromRotation(pitch, yaw);
    }

    /** Muzzle tag translated by the same rigid-body yaw/pitch rotation. */
    public static Vec3 muzzle(TacticalUnitEntity unit) {
        float yaw = unit.flightYaw();
        float pitch = unit.flightPitch();
        // X runs along the aim. Y runs along the yaw - 90 horizontal, which ignores pitch. Z runs
        // along the pitched up vector.
        return unit.position()
                .add(direction(yaw, pitch).scale(SOURCE_X * 0.01))
                .add(Vec3.directionFromRotation(0, yaw - 90).scale(SOURCE_Y * 0.01))
                .add(Vec3.directionFromRotation(pitch - 90, yaw).scale(SOURCE_Z * 0.01));
    }
}
