// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.tools.OBB (plain, working).
package com.atsuishio.superbwarfare.tools;

import java.util.Optional;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** An oriented box: a centre, half extents along its own axes and the rotation of those axes. */
public record OBB(Vector3d center, Vector3d extents, Quaterniond rotation) {
    /** Where the segment from {@code from} to {@code to} first meets the box, if it does. */
    public Optional<Vector3d> clip(Vector3d from, Vector3d to) {
        Quaterniond inverse = rotation.conjugate(new Quaterniond());
        Vector3d start = inverse.transform(new Vector3d(from).sub(center));
        Vector3d delta = inverse.transform(new Vector3d(to).sub(from));
        double enter = 0.0, exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double origin = start.get(axis), step = delta.get(axis), half = extents.get(axis);
            if (Math.abs(step) < 1.0E-9) {
                if (Math.abs(origin) > half) {
                    return Optional.empty();
                }
                continue;
            }
            double near = (-half - origin) / step, far = (half - origin) / step;
            enter = Math.max(enter, Math.min(near, far));
            exit = Math.min(exit, Math.max(near, far));
            if (enter > exit) {
                return Optional.empty();
            }
        }
        return Optional.of(new Vector3d(to).sub(from).mul(enter).add(from));
    }
}
