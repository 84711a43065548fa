/*
 * Serves bone rigs, level-of-detail choices, animation poses, socket lookups and sampled
 * camera-style tracks from JSON resources bundled under the mod's assets. The model and family
 * tables load when the class is first used and are merged with a crash-model overlay. Rigs and
 * tracks are parsed on first request and cached behind synchronized methods. pose builds each
 * bone's local transform, either the bind pose or from a curve set, and multiplies it onto its
 * parent's world matrix in bind order. A missing resource surfaces as IllegalStateException.
 */
package net.zalvinex.universal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Bone rigs, LOD families and animation tracks loaded from the bundled scene JSON resources. */
public final class SceneEntryLibrary {
    public static final int GUNSHIP_EXTERIOR = 70, GUNSHIP_INTERIOR = 68, GUNSHIP_ENTRY = 140;
    /**
     * Static initializers run in textual order, so MODELS is loaded before the merge block below.
     */
    private static final JsonObject MODELS = read("scene-models");
    private static final Map<String, Track> TRACKS = new HashMap<>();
    private static final Map<String, List<Bone>> RIGS = new HashMap<>();

    static {
        // Merge the aircraft crash models into the shared model and family tables.
        JsonObject overlay = read("aircraft-crash-models");
        // Overlay entries replace any base entry with the same key in "models" and "families".
        for (String section : new String[] {"models", "families"})
            overlay.getAsJsonObject(section).entrySet().forEach(e -> MODELS.getAsJsonObject(section).add(e.getKey(), e.getValue()));
    }

    private record Bone(String name, String animationName, int parent, Vector3f position, Quaternionf rotation, Vector3f scale) {}

    private SceneEntryLibrary() {}

    /**
     * A missing resource becomes an IOException, which is rethrown unchecked.
     */
    private static JsonObject read(String id) {
        try (InputStream input = SceneEntryLibrary.class.getResourceAsStream("/assets/zalvinex/mw/" + id + ".json")) {
            if (input == null) throw new IOException("Missing source scene " + id);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException ex) { throw new IllegalStateException("Source scene resource unavailable: " + id, ex); }
    }

    public static synchronized Track track(String id) {
        // If reading fails, computeIfAbsent stores nothing, so a later call retries the read.
        return TRACKS.computeIfAbsent(id, k -> new Track(read("scene-tracks/" + k)));
    }

    /**
     * Tier 0 wants LOD 0, tier 1 wants at most 2 and any other tier at most 4. The highest LOD not
     * above the limit wins. For example, LODs 0, 1 and 3 at tier 1 give LOD 1. An unknown family,
     * or no match, returns the id itself.
     */
    public static String lod(String id, int tier) {
        var family = MODELS.getAsJsonObject("families").getAsJsonArray(id);
        if (family == null) return id;
        int wanted = tier == 0 ? 0 : tier == 1 ? 2 : 4, best = -1; String result = id;
        for (JsonElement item : family) {
            var obj = item.getAsJsonObject(); int lod = obj.get("lod").getAsInt();
            if (lod <= wanted && lod > best) { best = lod; result = obj.get("id").getAsString(); }
        }
        return result;
    }

    /** Evaluates the animation at the given tick and returns model-space bone matrices by bone name. */
    public static Map<String, Matrix4f> pose(String id, String animation, float ticks) {
        var model = MODELS.getAsJsonObject("models").getAsJsonObject(id);
        if (model == null) return Map.of();
        var bones = rig(id);
        Map<String, Matrix4f> out = new LinkedHashMap<>();
        // An empty animation name, or a null curve set, leaves every bone in its bind pose.
        var curveSet = animation.isEmpty() ? null : NativeCurveSet.get("scene_" + animation);
        // Ticks run at 20 per second. For example, 10 ticks at 30 fps is frame 15, clamped to the
        // curve's range.
        float frame = curveSet == null ? 0f : Mth.clamp(ticks * curveSet.fps / 20f, 0f, curveSet.last);
        for (var bone : bones) {
            Matrix4f local = curveSet == null
                    ? new Matrix4f().translation(bone.position).rotate(bone.rotation).scale(bone.scale)
                    : curveSet.local(bone.animationName, frame, bone.position, bone.rotation, bone.scale);
            // Parents must come earlier in bind order; a bone whose parent has not been posed
            // stays in its local space.
            if (bone.parent >= 0) {
                var parent = out.get(bones.get(bone.parent).name);
                if (parent != null) local = new Matrix4f(parent).mul(local);
            }
            out.put(bone.name, local);
        }
        return out;
    }

    private static synchronized List<Bone> rig(String id) {
        return RIGS.computeIfAbsent(id, key -> {
            var model = MODELS.getAsJsonObject("models").getAsJsonObject(key);
            var names = model.getAsJsonObject("animationBoneNames");
            List<Bone> bones = new ArrayList<>();
            // Each bind entry gives name "n", parent index "p", position "lp", rotation "lr" and
            // scale "s". An optional name table remaps bones to their animation channels.
            for (var item : model.getAsJsonArray("bind")) { var b = item.getAsJsonObject(); String name = b.get("n").getAsString();
                bones.add(new Bone(name, names != null && names.has(name) ? names.get(name).getAsString() : name, b.get("p").getAsInt(),
                    vector(b.getAsJsonArray("lp")), rotation(b.getAsJsonArray("lr")), vector(b.getAsJsonArray("s")))); }
            return List.copyOf(bones);
        });
    }

    /** Maps a tag to the bone whose stored FNV-1a hash matches it, or returns the tag unchanged. */
    public static String socketName(String id, String tag) {
        var model = MODELS.getAsJsonObject("models").getAsJsonObject(id);
        if (model == null) return tag;
        // The 32-bit product wraps on overflow, and the result is formatted as eight lowercase hex
        // digits to match the stored "hash" strings.
        int hash = 0x811C9DC5; for (byte c : tag.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ (c & 0xFF)) * 0x01000193;
        String wanted = String.format(Locale.ROOT, "%08x", hash);
        for (var item : model.getAsJsonArray("bones")) { var bone = item.getAsJsonObject();
            if (bone.get("hash").getAsString().equals(wanted)) return bone.get("name").getAsString(); }
        return tag;
    }

    public static Matrix4f socket(String id, Map<String, Matrix4f> pose, String tag) {
        // Returns a copy, so callers may mutate it. An unknown socket yields the identity matrix.
        return new Matrix4f(pose.getOrDefault(socketName(id, tag), new Matrix4f()));
    }

    private static Vector3f vector(JsonArray v) { return new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat()); }
    /**
     * Components are read in x, y, z, w order and normalized.
     */
    private static Quaternionf rotation(JsonArray v) { return new Quaternionf(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), v.get(3).getAsFloat()).normalize(); }

    /**
     * Samples must be sorted by ascending frame, and there must be at least one.
     */
    public static final class Track {
        public final float fps, last; private final float[] frames; private final Vector3f[] positions; private final Quaternionf[] rotations;
        Track(JsonObject source) {
            fps = source.get("framerate").getAsFloat(); var samples = source.getAsJsonArray("samples");
            int count = samples.size(); frames = new float[count]; positions = new Vector3f[count]; rotations = new Quaternionf[count];
            for (int i = 0; i < count; i++) { var sample = samples.get(i).getAsJsonObject(); frames[i] = sample.get("frame").getAsFloat();
                // Positions are multiplied by a fixed 2.54 as they load.
                positions[i] = vector(sample.getAsJsonArray("position_game_units")).mul(2.54f); rotations[i] = rotation(sample.getAsJsonArray("rotation_xyzw")); }
            last = frames[count - 1];
        }

        /**
         * Negative ticks clamp to 0; times past the last sample hold the final sample.
         */
        public Matrix4f at(float ticks) { return frame(Math.max(0f, ticks) * fps / 20f); }
        public Matrix4f frame(float wanted) {
            // The binary search settles on the pair with frames[left] <= wanted < frames[right].
            // For frames 0, 10 and 20 and wanted 15, this is 1 and 2, giving t = 0.5.
            int left = 0, right = frames.length - 1; while (left + 1 < right) { int mid = (left + right) >>> 1; if (frames[mid] <= wanted) left = mid; else right = mid; }
            // The 0.0001 floor avoids dividing by zero when two samples share a frame, or when
            // there is only one sample.
            float t = Mth.clamp((wanted - frames[left]) / Math.max(0.0001f, frames[right] - frames[left]), 0f, 1f);
            return new Matrix4f().translation(new Vector3f(positions[left]).lerp(positions[right], t))
                    .rotate(new Quaternionf(rotations[left]).slerp(rotations[right], t));
        }
    }
}
