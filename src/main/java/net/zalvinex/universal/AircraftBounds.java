package net.zalvinex.universal;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bounding boxes of the visible aircraft: a box of the aircraft's half-span along the wings and the fuselage
 * and a quarter of it (1 to 3 blocks) up and down, centred on the flight path point and turned to the flight
 * yaw and pitch, then enclosed in an axis-aligned box. In level flight it stays inside the room that
 * AircraftAirspace clears around the route (the half-span across, three blocks above and below).
 */
public final class AircraftBounds {
    private AircraftBounds() {
    }

    /** The aircraft's box, or null where the entity keeps its default box (other kinds, or no position yet). */
    public static AABB box(TacticalUnitEntity unit) {
        Vec3 position = unit.position();
        if (position == null) {
            return null;
        }
        TacticalUnitEntity.Kind kind = unit.kind();
        if (!AircraftFlight.visible(kind)) {
            return null;
        }
        double span = AircraftAirspace.halfSpan(kind);
        double height = Math.clamp(span / 4.0, 1.0, 3.0);
        float yaw = -unit.flightYaw() * ((float) Math.PI / 180.0F);
        float pitch = -unit.flightPitch() * ((float) Math.PI / 180.0F);
        // The local axes (wings, up, nose) scaled to the half-extents and turned like the aircraft.
        Vec3 wings = new Vec3(span, 0.0, 0.0).xRot(pitch).yRot(yaw);
        Vec3 up = new Vec3(0.0, height, 0.0).xRot(pitch).yRot(yaw);
        Vec3 nose = new Vec3(0.0, 0.0, span).xRot(pitch).yRot(yaw);
        double x = Math.abs(wings.x) + Math.abs(up.x) + Math.abs(nose.x);
        double y = Math.abs(wings.y) + Math.abs(up.y) + Math.abs(nose.y);
        double z = Math.abs(wings.z) + Math.abs(up.z) + Math.abs(nose.z);
        return new AABB(position.x - x, position.y - y, position.z - z, position.x + x, position.y + y,
                position.z + z);
    }
}
