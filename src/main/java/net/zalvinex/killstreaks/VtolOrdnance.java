/*
 * Finds where the VTOL's left or right missile leaves the aircraft, in world space. At class load,
 * a JSON resource supplies fixed hardpoint offsets and a bone hierarchy. `muzzle` then poses that
 * hierarchy with the "vtol_flyin" curve set at the unit's current clock to find the animated
 * hardpoint, and rotates the result by the unit's flight pitch and yaw around its position.
 */
package net.zalvinex.killstreaks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvinex.universal.NativeCurveSet;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VtolOrdnance {
    /**
     * Hardpoint offsets already converted to world units. They are used as-is when the animated
     * rig has no bone with the requested tag.
     */
    private static final Map<String, Vec3> MOUNTS = new HashMap<>();
    private record Bone(String name, int parent, Vector3f position, Quaternionf rotation, Vector3f scale) {}
    /**
     * Bones are kept in file order. Each parent index must point to an earlier entry, because
     * `muzzle` builds poses in a single forward pass.
     */
    private static final List<Bone> BONES = new ArrayList<>();

    static {
        try (InputStream stream = VtolOrdnance.class.getResourceAsStream("/assets/zalvinex/mw/aircraft-bounds.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("vtolHardpoints").entrySet()) {
                JsonArray hardpoint = entry.getValue().getAsJsonArray();
                // The model axes (x, y, z) are remapped to (-y, z, -x) and scaled by 0.025. For
                // example, [40, 0, 0] becomes (0, 0, -1).
                MOUNTS.put(entry.getKey(), new Vec3(-hardpoint.get(1).getAsDouble(), hardpoint.get(2).getAsDouble(), -hardpoint.get(0).getAsDouble()).scale(0.025));
            }
            for (JsonElement element : root.getAsJsonArray("vtolRig")) {
                JsonObject bone = element.getAsJsonObject();
                JsonArray rotation = bone.getAsJsonArray("lr");
                // The four "lr" values go to the `Quaternionf` constructor in x, y, z, w order.
                BONES.add(new Bone(bone.get("n").getAsString(), bone.get("p").getAsInt(), vector(bone.getAsJsonArray("lp")), new Quaternionf(rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(), rotation.get(2).getAsFloat(), rotation.get(3).getAsFloat()), vector(bone.getAsJsonArray("s"))));
            }
        } catch (Exception exception) {
            // Any failure (missing resource, malformed JSON, missing keys) is rethrown here, so
            // the class fails to initialise.
            throw new IllegalStateException("Missing original VTOL hardpoint metadata", exception);
        }
    }

    private static Vector3f vector(JsonArray v) { return new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()); }

    public static Vec3 muzzle(TacticalUnitEntity unit, boolean left) {
        String tag = left ? "tag_left_archer_missile" : "tag_right_archer_missile";
        Vec3 local = MOUNTS.get(tag);
        NativeCurveSet clip = NativeCurveSet.get("vtol_flyin");
        // Ticks are turned into clip frames with clock × fps / 20, capped at the clip's last
        // frame. For example, at 30 fps a clock of 40 ticks gives frame 60.
        float frame = Math.min(clip.last, unit.nativeClock(0.0F) * clip.fps / 20.0F);
        Matrix4f[] pose = new Matrix4f[BONES.size()];
        for (int i = 0; i < BONES.size(); i++) {
            Bone bone = BONES.get(i);
            // "tag_origin" keeps its rest transform from the JSON; every other bone is sampled
            // from the clip at this frame.
            Matrix4f matrix = bone.name.equals("tag_origin") ? new Matrix4f().translation(bone.position).rotate(bone.rotation).scale(bone.scale) : clip.local(bone.name, frame, bone.position, bone.rotation, bone.scale);
            if (bone.parent >= 0)
                matrix = new Matrix4f(pose[bone.parent]).mul(matrix);
            pose[i] = matrix;
            // The walk stops at the requested tag, so later bones are never posed. The tag's
            // translation gets the same axis remap and 0.025 scale as the fixed hardpoints.
            if (bone.name.equals(tag)) {
                Vector3f point = matrix.getTranslation(new Vector3f());
                local = new Vec3(-point.y, point.z, -point.x).scale(0.025);
                break;
            }
        }
        // The offset is rotated first by flight pitch about X, then by 180° minus flight yaw about
        // Y, and is then added to the unit's position.
        return unit.position().add(local.xRot((float) Math.toRadians(unit.flightPitch())).yRot((float) Math.toRadians(180.0F - unit.flightYaw())));
    }

    private VtolOrdnance() {}
}
