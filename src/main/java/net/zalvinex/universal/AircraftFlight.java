/*
 * Aircraft kinematics for tactical units: predicates that classify kinds, a straight flyover pass,
 * a circular orbit, a Hermite-curve approach that ends on the orbit's first point, and a climbing
 * departure. Every method is a pure function of its arguments and an age or tick count, with no
 * shared state. approach calls orbit at age 0 and hermite over APPROACH_TICKS; departure eases in
 * over DEPARTURE_TICKS.
 */
package net.zalvinex.universal;

import net.zalvinex.killstreaks.NativeVtolFlight;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AircraftFlight {
    public static final int APPROACH_TICKS = 90;
    public static final int DEPARTURE_TICKS = 160;
    public static final int PASS_OFFSET = 92;
    public static final int PASS_LIFETIME = 400;
    public static final double SAE_SPEED = 6.0D;

    /** Straight-line flyover position for a pass, centred on the target at its midpoint. */
    public static Vec3 passPosition(TacticalUnitEntity.Kind kind, Vec3 center, float heading, int tick) {
        boolean sae = kind == TacticalUnitEntity.Kind.SAE;
        // The target is crossed at tick PASS_OFFSET+30 for SAE and PASS_OFFSET+42 for other kinds.
        // Example: a non-SAE pass at tick 134 is at distance 0; at tick 0 it is -134 × 2.4 =
        // -321.6 blocks along the heading, and 52 blocks up (SAE flies 36 up).
        double distance = (tick - PASS_OFFSET - (sae ? 30 : 42)) * (sae ? SAE_SPEED : 2.4D);
        return center.add(Vec3.directionFromRotation(0.0F, heading).scale(distance)).add(0.0D, sae ? 36.0D : 52.0D, 0.0D);
    }

    private AircraftFlight() {
    }

    public static boolean aircraft(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, COUNTER_UAV, ADVANCED_UAV, PRECISION, SAE, VTOL, OVERWATCH, STEALTH,
                    CHOPPER, GUNSHIP, DELIVERY -> true;
            default -> false;
        };
    }

    public static boolean visible(TacticalUnitEntity.Kind kind) {
        // COUNTER_UAV counts as an aircraft but is excluded here.
        return aircraft(kind) && kind != TacticalUnitEntity.Kind.COUNTER_UAV;
    }

    public static boolean persistent(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, COUNTER_UAV, ADVANCED_UAV, VTOL, OVERWATCH, CHOPPER, GUNSHIP -> true;
            default -> false;
        };
    }

    /** Ticks spent approaching before orbiting; zero for kinds without an approach. */
    public static int approachTicks(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, ADVANCED_UAV, OVERWATCH -> APPROACH_TICKS;
            case VTOL -> NativeVtolFlight.INGRESS_TICKS;
            default -> 0;
        };
    }

    public static Vec3 orbit(Vec3 center, float startYaw, int age, double radius, double altitudeOffset, double speed) {
        // Negative ages are treated as 0; speed is radians per tick added to the start yaw.
        double angle = Math.toRadians(startYaw) + Math.max(0, age) * speed;
        return center.add(Math.cos(angle) * radius, altitudeOffset, Math.sin(angle) * radius);
    }

    /** Arrives at the exact first point of the scripted orbit with matching initial velocity. */
    public static Vec3 approach(Vec3 center, float yaw, int age, double radius, double altitudeOffset, double speed) {
        Vec3 heading = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 orbitStart = orbit(center, yaw, 0, radius, altitudeOffset, speed);
        // The approach starts 300 blocks back along the heading and 18 blocks above the orbit
        // entry point.
        Vec3 start = orbitStart.add(heading.scale(-300.0D)).add(0.0D, 18.0D, 0.0D);
        Vec3 velocityAtEntry = heading.scale(4.2D).add(0.0D, -0.2D, 0.0D);
        // At angle yaw the orbit tangent points along this heading, with a per-tick speed of
        // radius times speed.
        Vec3 orbitVelocity = heading.scale(radius * speed);
        return hermite(start, orbitStart, velocityAtEntry, orbitVelocity, age, APPROACH_TICKS);
    }

    public static Vec3 hermite(Vec3 start, Vec3 end, Vec3 startVelocity, Vec3 endVelocity, int age, int duration) {
        // t is clamped, so any age past duration holds the end point. The tangents are scaled by
        // duration because they are per tick while t runs from 0 to 1.
        double t = Mth.clamp(age / (double) duration, 0.0D, 1.0D);
        double t2 = t * t;
        double t3 = t2 * t;
        return start.scale(2.0D * t3 - 3.0D * t2 + 1.0D)
                .add(startVelocity.scale((t3 - 2.0D * t2 + t) * duration))
                .add(end.scale(-2.0D * t3 + 3.0D * t2))
                .add(endVelocity.scale((t3 - t2) * duration));
    }

    /** Extrapolates the visible orbit direction, then flies straight away while climbing. */
    public static Vec3 departure(Vec3 position, float visibleYaw, float visiblePitch, TacticalUnitEntity.Kind kind, int age) {
        double ease = Mth.clamp(age / (double) DEPARTURE_TICKS, 0.0D, 1.0D);
        boolean heli = kind == TacticalUnitEntity.Kind.CHOPPER
                || kind == TacticalUnitEntity.Kind.OVERWATCH
                || kind == TacticalUnitEntity.Kind.VTOL;
        // Helicopter-like kinds keep less forward drift and a lower outward speed.
        double visibleForward = heli ? 0.65D : 1.3D;
        double outwardSpeed = heli ? 6.1D : 7.0D;
        Vec3 visible = Vec3.directionFromRotation(visiblePitch, visibleYaw).scale(visibleForward);
        Vec3 away = Vec3.directionFromRotation(0.0F, visibleYaw);
        // Age is not clamped here, so motion continues past DEPARTURE_TICKS. Example for a chopper
        // at age 160: 0.65 × 160 × 0.5 = 52 blocks forward, 6.1 × 160 × 0.5 = 488 blocks outward
        // and a climb of 38.
        return position.add(visible.scale(age * (1.0D - ease * 0.5D)))
                .add(away.scale(outwardSpeed * age * ease * 0.5D))
                .add(0.0D, 38.0D * ease * ease, 0.0D);
    }
}
