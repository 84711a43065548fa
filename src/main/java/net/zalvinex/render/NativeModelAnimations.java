/*
 * Turns native curve clips into composed bone matrices for imported models.
 */
package net.zalvinex.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvinex.universal.NativeCurveSet;

import org.joml.Matrix4f;

/** Poses imported models from their native curve clips. */
public final class NativeModelAnimations {
    private NativeModelAnimations() {}

    /** VTOL fly-in or exit pose at the given tick, composed down the bone hierarchy. */
    public static Map<String, Matrix4f> vtol(ImportedCastModel model, float ticks,
            boolean departing) {
        NativeCurveSet clip = NativeCurveSet.get(departing ? "vtol_exit" : "vtol_flyin");
        // Ticks below zero count as zero, and the frame is capped at the clip's last frame.
        float frame = Math.min(clip.last, Math.max(0.0F, ticks) * clip.fps / 20.0F);
        Map<String, Matrix4f> pose = new HashMap<String, Matrix4f>();
        List<ImportedCastModel.Bone> bones = model.bindBones();
        for (ImportedCastModel.Bone b : bones) {
            // tag_origin keeps its bind-pose local matrix and is never animated.
            Matrix4f m = b.name().equals("tag_origin") ? b.localMatrix()
                : clip.local(b.name(), frame, b.localPosition(), b.localRotation(), b.scale());
            // This relies on parents coming before children in bindBones. If a parent is not yet
            // in the map, the bone stays in local space.
            if (b.parent() >= 0) {
                Matrix4f parent = pose.get(bones.get(b.parent()).name());
                if (parent != null) m = new Matrix4f(parent).mul(m);
            }
            pose.put(b.name(), m);
        }
        return pose;
    }
}
