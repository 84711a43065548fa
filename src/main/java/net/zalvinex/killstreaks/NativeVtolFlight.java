/*
 * Computes the VTOL's position for each tick of one timer. Up to STRIKE_END it replays the
 * "vtol_flyin" clip's root path, scaled and rotated around the target. A Hermite exit then carries
 * it to a far return anchor, it holds through an empty gap, and a Hermite ingress leads into a
 * fixed orbit. The static constants are derived from the clip when the class loads, in declaration
 * order. Yaw and pitch come from finite differences of the same position function taken at the
 * origin, and a clip with no frames switches every path to straight fallback lines.
 */
package net.zalvinex.killstreaks;

import net.zalvinex.universal.AircraftFlight;
import net.zalvinex.universal.NativeCurveSet;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Native VTOL attack run and patrol flight formulas. */
public final class NativeVtolFlight {
        /**
         * Every clip-derived constant below reads from this curve set during class initialization.
         */
        private static final NativeCurveSet SOURCE = NativeCurveSet.get("vtol_flyin");
        /** Length of the source clip in gameplay ticks. */
        public static final int SOURCE_TICKS = SOURCE.last > 0
                        ? (int) Math.ceil(SOURCE.last / SOURCE.fps * 20) : 430;
        /** Tick of the source "attack" notify. */
        public static final int ATTACK_TICK = SOURCE.notifyTick("attack", 125);
        /** Tick of the source bomb notify. */
        public static final int BOMB_TICK = SOURCE.notifyTick("attack_bomb", 145);
        /** End of the strike phase. */
        public static final int STRIKE_END = BOMB_TICK + 6;
        /**
         * Static fields initialize in textual order, and motionScale() and returnTick() both read
         * END. This field must therefore stay above SCALE and RETURN_TICK, or they would see it as
         * null.
         */
        private static final Vec3 END = SOURCE.root(SOURCE.last);
        private static final double SCALE = motionScale();
        /** Tick after the strike where the source path is farthest from its end point. */
        public static final int RETURN_TICK = returnTick();
        /**
         * Patrol ingress uses whatever clip time remains after the return tick, but never less
         * than 60 ticks.
         */
        public static final int SECOND_INGRESS_TICKS = Math.max(60, SOURCE_TICKS - RETURN_TICK);
        public static final int FIRST_EXIT_TICKS = 140;
        public static final int FIRST_EXIT_END = STRIKE_END + FIRST_EXIT_TICKS;
        public static final int EMPTY_TICKS = 40;
        /**
         * The timeline is strike, then exit, then gap, then re-entry. If BOMB_TICK were 145,
         * STRIKE_END would be 151, FIRST_EXIT_END 291 and SECOND_ENTRY_START 331.
         */
        public static final int SECOND_ENTRY_START = FIRST_EXIT_END + EMPTY_TICKS;
        /**
         * INGRESS_TICKS is the absolute tick on the shared timer at which the orbit proper begins.
         */
        public static final int INGRESS_TICKS = SECOND_ENTRY_START + SECOND_INGRESS_TICKS;
        private static final double DEPARTURE_DISTANCE = 720.0;
        public static final double ROCKET_LINE_LENGTH = 64.0;
        private static final double PATROL_RADIUS = 10.0;
        private static final double PATROL_HEIGHT = 34.0;
        private static final double PATROL_SPEED = 0.02;
        private NativeVtolFlight() {}

        /** Fit the complete departure arc in a fixed world-distance envelope. */
        private static double motionScale() {
                double radius = 1.0;
                for (int i = 0; i <= SOURCE.last; i++)
                        radius = Math.max(radius, SOURCE.root(i).distanceTo(END));
                // This fits the farthest clip point into 280 blocks, capped at 0.01 blocks per
                // unit. A radius of 40000 gives 0.007, while a radius of 20000 would give 0.014,
                // which is capped to 0.01 and reaches only 200 blocks.
                return Math.min(0.01, 280.0 / radius);
        }

        private static int returnTick() {
                // This default is kept when the loop does not run or every sampled point coincides
                // with END.
                int farthest = STRIKE_END + 60;
                double radius = 0;
                for (int t = STRIKE_END + 1; t < SOURCE_TICKS; t++) {
                        // The gameplay tick is converted to a clip frame with fps / 20. Only the
                        // clip's x and y are compared, because sourcePosition maps those two axes
                        // onto world x and z.
                        var at = SOURCE.root(t * SOURCE.fps / 20).subtract(END);
                        double distance = at.x * at.x + at.y * at.y;
                        if (distance > radius) {
                                radius = distance;
                                farthest = t;
                        }
                }
                // The result is kept inside the clip.
                return Math.min(SOURCE_TICKS - 1, farthest);
        }

        /** Scale and rotate the source path around the target. */
        private static Vec3 sourcePosition(Vec3 target, float heading, int tick) {
                // With no clip frames, the aircraft flies a straight line along the heading at 34
                // blocks up. It moves 2.4 blocks per tick and passes over the target at tick 145.
                if (SOURCE.last <= 0)
                        return target.add(Vec3.directionFromRotation(0, heading)
                                        .scale((tick - 145) * 2.4)).add(0, 34, 0);
                // Negative ticks read frame 0 and ticks past the clip hold its last frame.
                // Subtracting END places the clip's end point on the target.
                var source = SOURCE.root(Math.min(SOURCE.last,
                                Math.max(0, tick) * SOURCE.fps / 20.0f)).subtract(END).scale(SCALE);
                // Clip axes (x, y, z) become world (-y, z, -x), and the result is then turned by
                // 180 - heading so the clip's forward follows the heading.
                var local = new Vec3(-source.y, source.z, -source.x)
                                .yRot((180.0f - heading) * Mth.DEG_TO_RAD);
                // Height is 34 plus the clip's height, kept between 30 and 140 above the target.
                // For example, a local y of -10 gives 24, which is clamped to 30.
                return target.add(local.x, Mth.clamp(34 + local.y, 30, 140), local.z);
        }

        public static Vec3 firstPosition(Vec3 target, float heading, int tick) {
                if (tick <= STRIKE_END) return sourcePosition(target, heading, tick);
                var start = sourcePosition(target, heading, STRIKE_END);
                // The exit starts with the last strike-tick velocity, so the path has no kink at
                // STRIKE_END.
                var velocity = start.subtract(sourcePosition(target, heading, STRIKE_END - 1));
                var end = returnAnchor(target, heading);
                // The end tangent has length 8 and points from the exit start straight at the
                // anchor.
                return AircraftFlight.hermite(start, end, velocity,
                                end.subtract(start).normalize().scale(8), tick - STRIKE_END,
                                FIRST_EXIT_TICKS);
        }

        private static Vec3 returnAnchor(Vec3 target, float heading) {
                var start = sourcePosition(target, heading, RETURN_TICK).subtract(target);
                // The clip's return-tick offset is stretched horizontally to 720 blocks while its
                // height is kept. A horizontal distance of 90 gives a scale of 8, and Math.max
                // guards against dividing by zero.
                double scale = DEPARTURE_DISTANCE / Math.max(1, start.horizontalDistance());
                return SOURCE.last <= 0
                                ? target.add(Vec3.directionFromRotation(0, heading)
                                                .scale(DEPARTURE_DISTANCE)).add(0, 69, 0)
                                : target.add(start.x * scale, start.y, start.z * scale);
        }

        private static float patrolHeading(float heading) {
                // An anchor computed around the origin yields only its direction from the target.
                var start = returnAnchor(Vec3.ZERO, heading);
                return (float) Math.toDegrees(Math.atan2(start.z, start.x)) + 90;
        }

        /**
         * Steer from the return anchor into the patrol circle. The
         * deterministic Hermite segment preserves an unbroken reconnect path.
         */
        public static Vec3 secondPosition(Vec3 target, float heading, int tick) {
                float angle = patrolHeading(heading);
                // Once ingress is over, the orbit clock restarts at 0.
                if (tick >= SECOND_INGRESS_TICKS)
                        return AircraftFlight.orbit(target, angle, tick - SECOND_INGRESS_TICKS,
                                        PATROL_RADIUS, PATROL_HEIGHT, PATROL_SPEED);
                // The start tangent has length 6 and points toward the orbit entry point. The end
                // tangent is the circle tangent at that angle with magnitude 0.02 × 10 = 0.2, so
                // the ingress joins the orbit smoothly.
                return AircraftFlight.hermite(returnAnchor(target, heading),
                                AircraftFlight.orbit(target, angle, 0, PATROL_RADIUS,
                                                PATROL_HEIGHT, PATROL_SPEED),
                                AircraftFlight.orbit(target, angle, 0, PATROL_RADIUS,
                                                PATROL_HEIGHT, PATROL_SPEED)
                                                .subtract(returnAnchor(target, heading)).normalize()
                                                .scale(6), new Vec3(-Math.sin(Math.toRadians(angle)),
                                                                0, Math.cos(Math.toRadians(angle)))
                                                                .scale(PATROL_SPEED
                                                                                * PATROL_RADIUS),
                                Math.max(0, tick), SECOND_INGRESS_TICKS);
        }

        private static Vec3 secondDirection(float heading, int tick) {
                // This is a central difference over tick - 1 and tick + 1, with the lower sample
                // clamped at tick 0. Using the origin is enough, because the target only
                // translates the path.
                return secondPosition(Vec3.ZERO, heading, tick + 1)
                                .subtract(secondPosition(Vec3.ZERO, heading, Math.max(0, tick - 1)));
        }

        public static float secondYaw(float heading, int tick) {
                var v = secondDirection(heading, tick);
                // atan2(-x, z) converts the direction into Minecraft's yaw convention.
                return (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        }

        /** Pitch follows the clamped relative altitude, not raw Y position. */
        public static float secondPitch(float heading, int tick, double elevation, int minimum,
                        int maximum) {
                var before = secondPosition(Vec3.ZERO, heading, Math.max(0, tick - 1));
                var after = secondPosition(Vec3.ZERO, heading, tick + 1);
                // The rise is measured on absolute altitudes after clamping them to [minimum,
                // maximum]. If both samples are clamped to maximum, the rise is 0 and the aircraft
                // flies level.
                double rise = Mth.clamp(elevation + after.y, minimum, maximum)
                                - Mth.clamp(elevation + before.y, minimum, maximum);
                // The angle is negated so that a climb gives a negative pitch, which is how
                // Minecraft pitch works.
                return (float) -Math.toDegrees(Math.atan2(rise, after.subtract(before).horizontalDistance()));
        }

        /** Spread rockets fired every 3 ticks along a 64-block line across the target. */
        public static Vec3 rocketTarget(Vec3 target, float heading, int tick) {
                // For example, if ATTACK_TICK were 125 and STRIKE_END 151, this would give 26 / 3
                // + 1 = 9 rockets.
                int count = ((STRIKE_END - ATTACK_TICK) / 3) + 1;
                int index = Math.max(0, (tick - ATTACK_TICK) / 3);
                // p runs from 0 to 1, which moves the aim point from -32 to +32 blocks along the
                // heading. A single rocket lands at the centre.
                double p = count <= 1 ? 0.5 : Mth.clamp((double) index / (count - 1), 0, 1);
                return target.add(Vec3.directionFromRotation(0, heading)
                                .scale((p - 0.5) * ROCKET_LINE_LENGTH));
        }

        /** Patrol animation continues from the return tick; the exit restarts after the strike. */
        public static int animationClock(boolean patrol, int tick) {
                // The patrol clock keeps running from RETURN_TICK, while the exit clock restarts
                // at 0 after STRIKE_END.
                return patrol ? RETURN_TICK + Math.max(0, tick)
                                : tick <= STRIKE_END ? tick : tick - STRIKE_END;
        }

        /** Attack run with exit, then the patrol phase, on one timer. */
        public static Vec3 position(Vec3 target, float heading, int tick) {
                // During the empty gap, secondPosition receives tick 0 and holds at the start of
                // its ingress.
                return tick <= FIRST_EXIT_END ? firstPosition(target, heading, tick)
                                : secondPosition(target, heading, Math.max(0, tick - SECOND_ENTRY_START));
        }
}
