/*
 * Finds the world position of the Wheelson's gun muzzle for a given turret yaw and pitch, using
 * fixed model-space points that are rotated and then placed relative to the unit.
 */
package net.zalvinex.killstreaks;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WheelsonMount {
    private WheelsonMount() {}

    public static Vec3 muzzle(TacticalUnitEntity unit, float yaw, float pitch) {
        Vector3f barrel = new Vector3f(3.8277798F, 0.24638000F, 43.65752000F);
        // The tip is pitched around the barrel pivot. It is then turned by the turret yaw relative
        // to the body, wrapped to ±180°, so a turret aligned with the body adds no turn.
        Vector3f point = new Vector3f(53.75910000F, 0.24638000F, 43.65752000F).sub(barrel).rotateY(pitch * Mth.DEG_TO_RAD).add(barrel).rotateZ(-Mth.wrapDegrees(yaw - unit.getYRot()) * Mth.DEG_TO_RAD).add(-18.98142000F, 0.0F, 73.24090000F);
        Vec3 local = new Vec3(-point.y * 0.01, point.z * 0.01 + 0.006604224, -point.x * 0.01).yRot((180.0F - unit.getYRot()) * Mth.DEG_TO_RAD);
        return unit.position().add(local);
    }
}
