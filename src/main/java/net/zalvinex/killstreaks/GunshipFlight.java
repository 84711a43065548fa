/*
 * Places the gunship by tick. During the entry window it flies a Hermite curve from 320 blocks
 * behind a join point to that point on the orbit circle. The curve ends at the tangential orbit
 * speed, so the turn into the circle has no jump in speed. After that it circles the player at
 * RADIUS and HEIGHT. The turret helpers clamp the aim around a mount yaw turned 90 degrees from
 * the flight yaw.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.AircraftFlight;
import net.zalvinex.universal.StreakTimings;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Gunship orbit and its turret limits. */
public final class GunshipFlight {
  public static final double RADIUS = 112;
  public static final double HEIGHT = 128;
  public static final double ANGULAR_SPEED = -0.009;
  public static final float YAW_LIMIT = 90;
  public static final float PITCH_LIMIT = 75;

  /** Tangential orbit speed, used as the speed at the end of the ingress. */
  private static final double INGRESS_SPEED = RADIUS * Math.abs(ANGULAR_SPEED);

  private GunshipFlight() {}

  public static Vec3 position(Vec3 player, float heading, int elapsed) {
    int intro = StreakTimings.entry("gunship");
    // The join point lies opposite the heading's angle on the circle.
    double angle = Math.toRadians(heading) + Math.PI;
    if (elapsed < intro) {
      Vec3 join = player.add(Math.cos(angle) * RADIUS, HEIGHT, Math.sin(angle) * RADIUS);
      Vec3 forward = Vec3.directionFromRotation(0, heading);
      return AircraftFlight.hermite(join.add(forward.scale(-320)), join,
          forward.scale(3.5), forward.scale(INGRESS_SPEED), elapsed, intro);
    }
    // ANGULAR_SPEED is negative, so the angle falls: 100 ticks after entry it has moved -0.9
    // radians.
    angle += (elapsed - intro) * ANGULAR_SPEED;
    return player.add(Math.cos(angle) * RADIUS, HEIGHT, Math.sin(angle) * RADIUS);
  }

  /** Orbit speed in blocks per second. */
  public static float speed() {
    // 112 × 0.009 = 1.008 blocks per tick, so about 20.16 blocks per second.
    return (float) (INGRESS_SPEED * 20.0);
  }

  /** Mount yaw, turned 90 degrees from the flight yaw. */
  public static float mountYaw(float flightYaw) {
    return Mth.wrapDegrees(flightYaw - 90);
  }

  public static float clampYaw(float requested, float flightYaw) {
    float center = mountYaw(flightYaw);
    // The request is taken relative to the mount center and wrapped before clamping, so it works
    // across ±180. With a center of 0, a request of 120 becomes 90.
    return Mth.wrapDegrees(center + Mth.clamp(Mth.wrapDegrees(requested - center), -YAW_LIMIT, YAW_LIMIT));
  }

  public static float clampPitch(float requested) {
    return Mth.clamp(requested, -PITCH_LIMIT, PITCH_LIMIT);
  }
}
