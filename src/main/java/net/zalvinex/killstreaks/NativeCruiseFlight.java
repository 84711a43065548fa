package net.zalvinex.killstreaks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zalvinex.universal.NativeCurveSet;
import net.zalvinex.universal.TacticalRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Native cruise missile rig and camera-path formulas. */
public final class NativeCruiseFlight {
    /** Length of the flight clip in gameplay ticks. */
    public static final int DURATION = 60;
    /** Launch height above the ground ahead of the player. */
    public static final int LAUNCH_HEIGHT = 360;
    /**
     * The pose samples the clip at ticks × 1.5, so these ticks are clip frames 35, 49, 85.5 and
     * 88.5.
     */
    public static final float SHELL_TICK = 23.333334f;
    public static final float THRUSTER_TICK = 32.666668f;
    public static final float BLACK_TICK = 57.0f;
    public static final float HANDOFF_TICK = 59.0f;

    /**
     * Loaded during class initialisation. A missing resource makes the class unusable, because the
     * IllegalStateException aborts initialisation.
     */
    private static final JsonObject DATA = read();
    private record Bone(String name, int parent, Vector3f position, Quaternionf rotation, Vector3f scale) {}
    private static final Map<String, List<Bone>> RIGS = new HashMap<>();
    private NativeCruiseFlight() {}

    /**
     * The launch point is 40 blocks ahead along the horizontal look direction, on the ground
     * there, raised by LAUNCH_HEIGHT.
     */
    public static Vec3 launchOrigin(ServerPlayer player, Vec3 center) {
        return TacticalRuntime.ground(player.serverLevel(),
                center.add(player.getLookAngle().multiply(40, 0, 40))).add(0, LAUNCH_HEIGHT, 0);
    }
    /** Highest allowed missile height, raised above the build limit by the launch height. */
    public static int ceiling(Level level) {
        // For example, a max build height of 320 gives 320 - 4 + 360 = 676.
        return level.getMaxBuildHeight() - 4 + LAUNCH_HEIGHT;
    }
    public static Vec3 clamp(Level level, Vec3 position) {
        // Only y is clamped, to between 3 above the min build height and the ceiling.
        return new Vec3(position.x, Mth.clamp(position.y,
                level.getMinBuildHeight() + 3, ceiling(level)), position.z);
    }

    private static JsonObject read() {
        try (InputStream input = NativeCruiseFlight.class
                .getResourceAsStream("/assets/zalvinex/mw/cruise-phone-models.json")) {
            if (input == null) throw new IOException("Missing cruise model rig");
            return JsonParser.parseReader(new InputStreamReader(input,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
    private static Vector3f vector(JsonArray value) {
        return new Vector3f(value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat());
    }
    /**
     * Synchronized, so each id is parsed once even when called from several threads. An id missing
     * from "models" throws while iterating.
     */
    private static synchronized List<Bone> rig(String id) {
        return RIGS.computeIfAbsent(id, key -> {
            var result = new ArrayList<Bone>();
            for (var element : DATA.getAsJsonObject("models").getAsJsonArray(key)) {
                var bone = element.getAsJsonObject();
                var rotation = bone.getAsJsonArray("lr");
                result.add(new Bone(bone.get("n").getAsString(), bone.get("p").getAsInt(),
                        vector(bone.getAsJsonArray("lp")),
                        new Quaternionf(rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(),
                                rotation.get(2).getAsFloat(), rotation.get(3).getAsFloat()).normalize(),
                        vector(bone.getAsJsonArray("s"))));
            }
            return List.copyOf(result);
        });
    }
    /** Cruise rigs other than the warhead follow the intro movement clip; others use their model transforms. */
    public static Map<String, Matrix4f> pose(String id, float ticks) {
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        var bones = rig(id);
        var clip = id.startsWith("cruise_native") && !id.startsWith("cruise_native_warhead")
                ? NativeCurveSet.get("scene_mp_cruise_missile_move_intro") : null;
        // At 1.5 clip frames per tick, DURATION 60 maps to frame 90. Later ticks hold the last
        // frame, and negative ticks hold frame 0.
        float frame = Mth.clamp(ticks * 1.5f, 0, 90);
        for (var bone : bones) {
            Matrix4f matrix = clip == null
                    ? new Matrix4f().translation(bone.position).rotate(bone.rotation).scale(bone.scale)
                    : clip.local(bone.name, frame, bone.position, bone.rotation, bone.scale);
            // A parent must appear earlier in the rig than its children, because the parent's
            // world matrix is looked up from result.
            if (bone.parent >= 0) matrix = new Matrix4f(result.get(bones.get(bone.parent).name)).mul(matrix);
            result.put(bone.name, matrix);
        }
        return result;
    }
    /** World transform of the player tag at the given tick. */
    public static Matrix4f camera(float ticks) {
        return new Matrix4f(pose("cruise_native", ticks).get("tag_player"));
    }

    /**
     * The signed quaternion difference between the current clip pose and the
     * end pose, not an inverse camera orientation.
     */
    public static Quaternionf cameraRotation(Matrix4f current) {
        return current.getNormalizedRotation(new Quaternionf())
                .mul(CameraBasis.END_INVERSE).normalize();
    }

    /**
     * A holder class, so the end pose is computed on first use of cameraRotation and not while
     * NativeCruiseFlight itself is initialising.
     */
    private static final class CameraBasis {
        private static final Quaternionf END_INVERSE = camera(DURATION).getNormalizedRotation(new Quaternionf()).invert();
    }

    /** Translation of the missile tag at the given tick. */
    public static Vector3f missile(float ticks) {
        return pose("cruise_native", ticks).get("tag_missile").getTranslation(new Vector3f());
    }
    /** Orientation for the given yaw and pitch. */
    public static Quaternionf attitude(float yaw, float pitch) {
        return new Quaternionf().rotateY((180.0f - yaw) * Mth.DEG_TO_RAD)
                .rotateX(-pitch * Mth.DEG_TO_RAD);
    }
    /** Convert a model-space missile delta into a world offset for the given attitude. */
    public static Vec3 offset(Vector3f source, float yaw, float pitch) {
        // Model axes are remapped as (x, y, z) to (-y, z, -x) and scaled by 0.01 before the
        // attitude rotation is applied.
        var local = attitude(yaw, pitch).transform(new Vector3f(-source.y, source.z, -source.x)
                .mul(0.01f));
        return new Vec3(local.x, local.y, local.z);
    }
    /** Launch point moved by the clip's missile travel since the start. */
    public static Vec3 position(Vec3 launch, float yaw, float pitch, float ticks) {
        return launch.add(offset(missile(ticks).sub(missile(0)), yaw, pitch));
    }
    /** Pitch needed to clear the given height over the clip's travel, capped at 78 degrees. */
    public static float pitch(double clearance) {
        // Travel is in world units. Clearance up to 64 gives 0 degrees, and the asin argument is
        // capped at sin 78°.
        double travel = missile(DURATION).distance(missile(0)) * 0.01;
        return (float) Math.toDegrees(Math.asin(Mth.clamp((clearance - 64) / Math.max(1, travel),
                0, Math.sin(Math.toRadians(78)))));
    }
    /** Most detailed variant of the family allowed by the tier, never one from another family. */
    public static String lod(String family, int tier) {
        var rows = DATA.getAsJsonObject("families").getAsJsonArray(family);
        String chosen = family;
        int best = -1;
        // Tier 0 allows lod 0 and tier 1 allows up to 2. Any other tier allows up to 4.
        int wanted = tier == 0 ? 0 : tier == 1 ? 2 : 4;
        for (var element : rows) {
            var row = element.getAsJsonObject();
            int lod = row.get("lod").getAsInt();
            if (lod <= wanted && lod > best) {
                best = lod;
                chosen = row.get("id").getAsString();
            }
        }
        // If no row qualifies, the family name itself is returned.
        return chosen;
    }
}
