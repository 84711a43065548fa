/*
 * Places the delivery aircraft by tick. For the first 55 ticks a Hermite curve runs from 300
 * blocks back and 48 up to 30 above the center. It then hovers until tick 135 and afterwards
 * speeds away forward and upward.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.AircraftFlight;
import net.minecraft.world.phys.Vec3;

/** Delivery aircraft path: approach, hover above the drop point, then climb away. */
public final class DeliveryFlight {
  public static final int LIFETIME = 260;

  private DeliveryFlight() {}

  public static Vec3 position(Vec3 center, float heading, int tick) {
    Vec3 d = Vec3.directionFromRotation(0, heading);
    if (tick < 55) {
      return AircraftFlight.hermite(center.add(d.scale(-300)).add(0, 48, 0),
          center.add(0, 30, 0), d.scale(6).add(0, -.3, 0), Vec3.ZERO, tick, 55);
    }
    if (tick < 135) return center.add(0, 30, 0);
    double t = tick - 135;
    // Both terms grow with the square of time: at t = 20 it is 16 blocks forward and 2.4 higher.
    return center.add(d.scale(t * t * .04)).add(0, 30 + t * t * .006, 0);
  }
}
