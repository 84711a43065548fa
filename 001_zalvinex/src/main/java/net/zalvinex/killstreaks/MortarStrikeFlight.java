/*
 * Computes where each mortar shell lands, where it starts, and how far it moves each step. target
 * spreads a volley's shells on a ring of SPREAD_RADIUS around the center and drops each point to
 * the ground. start places the shell APPROACH_DISTANCE back along the heading and ENTRY_HEIGHT up,
 * inside build height. velocity then steps the shell toward its target.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Mortar volley impact points and shell trajectories. */
public final class MortarStrikeFlight {
  public static final int VOLLEYS = 6;
  public static final int SHELLS_PER_VOLLEY = 3;
  public static final int VOLLEY_INTERVAL = 24;
  public static final double SPREAD_RADIUS = 8;
  public static final double ENTRY_HEIGHT = 55;
  public static final double APPROACH_DISTANCE = 40;
  public static final double SPEED = 2.4;
  public static final float BLAST_RADIUS = 8;
  public static final float BLAST_DAMAGE = 64;

  private MortarStrikeFlight() {}

  public static Vec3 target(ServerPlayer player, Vec3 center, float heading, int volley, int shell) {
    // Shells in a volley sit 120 degrees apart, and each volley turns the ring by 20 degrees; at
    // heading 0, volley 1, shell 2 sits at 20 + 240 = 260 degrees.
    double angle = Math.toRadians(heading + volley * 20) + shell * Math.PI * 2 / SHELLS_PER_VOLLEY;
    return TacticalRuntime.ground(player.serverLevel(), center.add(
        Math.cos(angle) * SPREAD_RADIUS, 0, Math.sin(angle) * SPREAD_RADIUS)).add(0, .12, 0);
  }

  public static Vec3 start(ServerPlayer player, Vec3 target, float heading) {
    Vec3 point = target.subtract(Vec3.directionFromRotation(0, heading).scale(APPROACH_DISTANCE))
        .add(0, ENTRY_HEIGHT, 0);
    // Only the height is clamped, keeping the start one block above the bottom of the world and
    // three below its top.
    return new Vec3(point.x, Mth.clamp(point.y,
        player.level().getMinBuildHeight() + 1, player.level().getMaxBuildHeight() - 3), point.z);
  }

  public static Vec3 velocity(Vec3 from, Vec3 target) {
    Vec3 delta = target.subtract(from);
    double distance = delta.length();
    // Capping the step at the remaining distance makes the last step land exactly on the target
    // instead of overshooting. A near-zero gap returns ZERO so the division never blows up.
    return distance < .00001 ? Vec3.ZERO : delta.scale(Math.min(SPEED, distance) / distance);
  }
}
