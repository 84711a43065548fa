/*
 * Geometry for mortar strike shells. target() spreads the shells of one volley in a ring around a
 * centre point on the ground. start() places a shell's entry point behind and above its target,
 * and velocity() gives the per-tick step toward the target, capped at SPEED.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MortarStrikeFlight {

    public static final int VOLLEYS = 6;
    public static final int SHELLS_PER_VOLLEY = 3;
    public static final int VOLLEY_INTERVAL = 24;
    public static final double SPREAD_RADIUS = 8D;
    public static final double ENTRY_HEIGHT = 55D;
    public static final double APPROACH_DISTANCE = 40D;
    public static final double SPEED = 2.4D;
    public static final float BLAST_RADIUS = 8F;
    public static final float BLAST_DAMAGE = 64F;

    private MortarStrikeFlight() {
    }

    public static Vec3 target(ServerPlayer player, Vec3 center, float facing, int volley, int shell, int shells, double spread) {
        // The ring is turned 20 degrees for each volley and split evenly between shells; with
        // three shells, the shells of one volley sit 120 degrees apart at the spread radius.
        double angle = Math.toRadians(facing + volley * 20)
                + shell * Math.PI * 2D / shells;
        return TacticalRuntime.ground(player.serverLevel(), center.add(
                Math.cos(angle) * spread, 0D, Math.sin(angle) * spread))
                .add(0D, .12D, 0D);
    }

    public static Vec3 start(ServerPlayer player, Vec3 target, float facing) {
        // Backs off 40 blocks against the horizontal facing and rises 55, with y clamped to stay
        // between one block above the minimum build height and three below the maximum.
        Vec3 point = target.subtract(Vec3.directionFromRotation(0F, facing)
                .scale(APPROACH_DISTANCE)).add(0D, ENTRY_HEIGHT, 0D);
        return new Vec3(point.x, Mth.clamp(point.y,
                player.level().getMinBuildHeight() + 1D,
                player.level().getMaxBuildHeight() - 3D), point.z);
    }

    public static Vec3 velocity(Vec3 from, Vec3 target) {
        Vec3 delta = target.subtract(from);
        double length = delta.length();
        // The step length is min(SPEED, distance), so the last step lands exactly on the target. A
        // distance near zero returns ZERO, which avoids dividing by it.
        return length < 1e-5D ? Vec3.ZERO : delta.scale(
                Math.min(SPEED, length) / length);
    }
}
