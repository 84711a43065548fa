/*
 * Places a strike plane on a straight line along the heading, starting 626 blocks behind the
 * target and moving 4.5 blocks per tick. Before ATTACK_START it glides down at 15°. During the
 * firing window its height follows a power curve of the gap to a moving sweep point. Afterwards it
 * pulls out to level over 22 ticks. The lift value raises the path and moves it back so the
 * approach stays on the same 15° line. pitch() and position() share sweepGap and sweepHeight, and
 * muzzleLift adds the cannon's vertical offset.
 */
package net.zalvinex.killstreaks;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Flight path and firing pitch of the precision strike plane, in gameplay ticks. */
public final class PrecisionFlight {
    public static final int PLANE_INTERVAL = 80;
    public static final int LIFETIME = 370;
    public static final int ATTACK_START = 60;
    public static final int ATTACK_END = 108;
    public static final double STRIKE_LENGTH = 64;

    private static final double BASE_SPEED = 3.0;
    private static final double SPEED = BASE_SPEED * 1.5;
    private static final double PULL_OUT = 22.0;
    private static final double TAN = Math.tan(Math.toRadians(15));
    private static final double START = -626.0;
    private static final double SWEEP_SPEED = STRIKE_LENGTH / (ATTACK_END - ATTACK_START);
    /** Exponent of the height curve during the sweep. */
    private static final double POWER = 1.4210526315789473;
    private static final double INITIAL_GAP = 324.0;
    /**
     * This is 324 × tan 15°, about 86.8 blocks.
     */
    private static final double INITIAL_HEIGHT = INITIAL_GAP * TAN;

    private PrecisionFlight() {}

    public static Vec3 position(Vec3 target, float heading, int tick) {
        return position(target, heading, tick, 0);
    }

    public static Vec3 position(Vec3 target, float heading, int tick, int lift) {
        // lift / TAN keeps the glide on the same 15° line. A lift of 10 moves the start about 37.3
        // blocks back.
        double distance = START + SPEED * tick - lift / TAN;
        double height;
        if (tick < ATTACK_START) {
            // At tick 60 this gives INITIAL_HEIGHT + lift. sweepHeight also gives that value
            // there, because the gap is 324 + lift / TAN, so the two curves meet.
            height = INITIAL_HEIGHT + lift + (ATTACK_START - tick) * SPEED * TAN + muzzleLift(15);
        } else if (tick <= ATTACK_END) {
            height = sweepHeight(tick, lift) + muzzleLift(pitch(tick, lift));
        } else {
            double t = Math.min(PULL_OUT, tick - ATTACK_END);
            double slope = Math.tan(Math.toRadians(pitch(ATTACK_END, lift)));
            height = sweepHeight(ATTACK_END, lift) + muzzleLift(pitch(ATTACK_END, lift))
                    - SPEED * slope * (t - t * t / (2 * PULL_OUT));
        }
        return target.add(Vec3.directionFromRotation(0, heading).scale(distance))
                .add(0, Math.max(30, height), 0);
    }

    /** Down/forward sweep, centered on the tactical center during the firing window. */
    public static double strikeOffset(int tick) {
        // The offset moves from -32 to +32 over 48 ticks, at about 1.33 blocks per tick.
        return -STRIKE_LENGTH / 2 + SWEEP_SPEED * Mth.clamp(tick - ATTACK_START, 0, ATTACK_END - ATTACK_START);
    }

    private static double sweepGap(int tick, int lift) {
        return strikeOffset(tick) - (START + SPEED * tick) + lift / TAN;
    }

    private static double sweepHeight(int tick, int lift) {
        return (INITIAL_HEIGHT + lift) * Math.pow(sweepGap(tick, lift) / (INITIAL_GAP + lift / TAN), POWER);
    }

    private static double muzzleLift(double pitch) {
        // This converts the muzzle's 0.0967-block offset into vertical lift at the given pitch.
        return -PrecisionCannonMount.SOURCE_Z * 0.01 / Math.cos(Math.toRadians(pitch));
    }

    /** Fixed before the attack, aimed at the sweep point during it, easing to level afterwards. */
    public static float pitch(int tick, int lift) {
        if (tick < ATTACK_START) return 15;
        if (tick <= ATTACK_END) {
            // The plane aims at the sweep point, which gives 15° at ATTACK_START.
            return (float) Math.toDegrees(Math.atan(sweepHeight(tick, lift) / sweepGap(tick, lift)));
        }
        // The pitch eases linearly to level over PULL_OUT ticks.
        return pitch(ATTACK_END, lift) * (1 - Mth.clamp((float) ((tick - ATTACK_END) / PULL_OUT), 0, 1));
    }
}
