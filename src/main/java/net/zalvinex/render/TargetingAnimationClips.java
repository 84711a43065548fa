/*
 * Loads skeletal rigs and keyframe clips from JSON resources and samples them into per-bone poses
 * expressed relative to a camera bone. Rigs and clips are cached per id in static maps, and
 * failures are cached as empty, so each missing resource is loaded and logged once until clear()
 * empties both maps. sample() starts each bone from its bind transform, applies the action clip,
 * optionally layers a looping idle clip, substitutes an aim transform for tag_ads, and blends
 * toward the previous frame. Frame then chains parent matrices and re-expresses every bone against
 * tag_camera. Callers pass time in game ticks, converted to clip frames at 20 ticks per second.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class TargetingAnimationClips {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An empty Optional records a failed load, so that id is not retried until clear().
     */
    private static final Map<String, Optional<Clip>> CLIPS = new HashMap<>();
    private static final Map<String, Optional<Rig>> RIGS = new HashMap<>();

    /**
     * parent is an index into the rig's bone list, or -1 for a root; Rig only accepts parents that
     * come before the bone itself.
     */
    record Bone(String name, int parent, Transform bind) {}

    private static final class Clip {
        final float fps;
        final float last;
        final Map<String, List<Curve>> curves = new HashMap<>();

        Clip(JsonObject json) {
            fps = json.get("fps").getAsFloat();
            last = json.get("last_frame").getAsFloat();
            // fps must be positive because ticks() divides by it.
            if (fps <= 0 || last < 0) throw new IllegalArgumentException("Invalid targeting clip time");
            for (JsonElement element : json.getAsJsonArray("curves")) {
                JsonObject curve = element.getAsJsonObject();
                curves.computeIfAbsent(curve.get("bone").getAsString(), ignored -> new ArrayList<>()).add(new Curve(curve));
            }
        }

        void apply(String bone, float frame, Transform target, Transform bind) {
            // The frame is clamped to 0..last, so sampling past the end holds the final pose; a
            // bone without curves keeps whatever target already holds.
            for (Curve curve : curves.getOrDefault(bone, List.of())) curve.apply(Mth.clamp(frame, 0f, last), target, bind);
        }
    }

    /**
     * Property "rq" is a rotation quaternion with four values per keyframe; "tx" to "sz" are
     * single position or scale components. Mode "absolute" replaces the value, "additive" offsets
     * the current value, and any other mode offsets the bind value.
     */
    private static final class Curve {
        final String property;
        final String mode;
        final float weight;
        final int[] frames;
        final float[] values;

        Curve(JsonObject json) {
            property = json.get("property").getAsString();
            mode = json.get("mode").getAsString();
            // weight defaults to 1; it scales relative offsets only, and for rotations it is
            // clamped to 0..1.
            weight = json.has("weight") ? json.get("weight").getAsFloat() : 1f;
            JsonArray keyframes = json.getAsJsonArray("frames");
            JsonArray numbers = json.getAsJsonArray("values");
            frames = new int[keyframes.size()];
            values = new float[numbers.size()];
            for (int i = 0; i < frames.length; ++i) frames[i] = keyframes.get(i).getAsInt();
            for (int i = 0; i < values.length; ++i) values[i] = numbers.get(i).getAsFloat();
            // Needs at least one keyframe and exactly one value per keyframe (four for rq) so
            // lookups stay in bounds; index() also relies on frames being in ascending order.
            if (frames.length == 0 || values.length != frames.length * (property.equals("rq") ? 4 : 1))
                throw new IllegalArgumentException("Invalid targeting curve");
        }

        // Last keyframe index at or before the given frame
        int index(float frame) {
            // Binary search with an upward-rounded midpoint so low always advances; for frames
            // {0,10,20} and frame 15 it returns 1, and a frame before the first key returns 0.
            int low = 0;
            int high = frames.length - 1;
            while (low < high) {
                int middle = low + high + 1 >> 1;
                if (frames[middle] <= frame) low = middle; else high = middle - 1;
            }
            return low;
        }

        /**
         * Takes a keyframe index, not a frame number; a near-zero quaternion becomes identity
         * instead of being normalized by almost zero.
         */
        Quaternionf rotation(int frame) {
            int offset = frame * 4;
            Quaternionf value = new Quaternionf(values[offset], values[offset + 1], values[offset + 2], values[offset + 3]);
            return value.lengthSquared() > 1e-12f ? value.normalize() : value.identity();
        }

        void apply(float frame, Transform target, Transform bind) {
            int first = index(frame);
            // On the last or only key, second equals first and blend is 0, holding that key's
            // value.
            int second = Math.min(first + 1, frames.length - 1);
            // With keys at 10 and 20 and frame 15, blend is 5/10 = 0.5.
            float blend = first == second ? 0f : Mth.clamp((frame - frames[first]) / (frames[second] - frames[first]), 0f, 1f);
            if (property.equals("rq")) {
                Quaternionf start = rotation(first);
                Quaternionf end = rotation(second);
                // q and -q are the same rotation; flipping end when the dot is negative makes
                // slerp take the shorter arc.
                if (start.dot(end) < 0f) end.mul(-1f);
                start.slerp(end, blend).normalize();
                if (mode.equals("absolute")) target.rotation.set(start);
                else {
                    Quaternionf base = mode.equals("additive") ? new Quaternionf(target.rotation) : new Quaternionf(bind.rotation);
                    // Weight scales the sampled rotation by slerping from identity, so weight 0.5
                    // applies half its angle before it is composed onto the base.
                    target.rotation.set(base.mul(new Quaternionf().slerp(start, Mth.clamp(weight, 0f, 1f))).normalize());
                }
                return;
            }
            // Properties other than rq, t? or s? are ignored without error.
            if (property.length() != 2 || property.charAt(0) != 't' && property.charAt(0) != 's') return;
            int axis = "xyz".indexOf(property.charAt(1));
            if (axis < 0) return;
            Vector3f current = property.charAt(0) == 't' ? target.position : target.scale;
            Vector3f reference = property.charAt(0) == 't' ? bind.position : bind.scale;
            float sampled = Mth.lerp(blend, values[first], values[second]);
            // With bind x = 2, a sample of 0.5 and weight 1, a relative mode gives 2.5, while
            // additive adds to whatever earlier curves already set.
            current.setComponent(axis, mode.equals("absolute") ? sampled
                    : (mode.equals("additive") ? current.get(axis) : reference.get(axis)) + sampled * weight);
        }
    }

    static final class Transform {
        final Vector3f position;
        final Vector3f scale;
        final Quaternionf rotation;

        Transform(Vector3f position, Quaternionf rotation, Vector3f scale) {
            // The inputs are copied, so curves applied to a Transform built from a bone's bind
            // never alter the bind itself.
            this.position = new Vector3f(position);
            this.rotation = new Quaternionf(rotation);
            this.scale = new Vector3f(scale);
        }

        Transform(Transform source) { this(source.position, source.rotation, source.scale); }

        /**
         * Translation times rotation times scale: points are scaled, then rotated, then moved.
         */
        Matrix4f matrix() { return new Matrix4f().translation(position).rotate(rotation).scale(scale); }
    }

    static final class Rig {
        final List<Bone> bones = new ArrayList<>();
        final Map<String, Integer> indices = new HashMap<>();

        Rig(JsonObject json) {
            for (JsonElement element : json.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("n").getAsString();
                int parent = bone.get("p").getAsInt();
                // bones.size() is this bone's own index, so the parent must be an earlier bone or
                // -1; a repeated name maps to its latest index.
                if (parent >= bones.size() || parent < -1) throw new IllegalArgumentException("Invalid targeting bone parent");
                indices.put(name, bones.size());
                bones.add(new Bone(name, parent, new Transform(vector(bone.getAsJsonArray("lp")), quaternion(bone.getAsJsonArray("lr")), vector(bone.getAsJsonArray("s")))));
            }
        }
    }

    static final class Frame {
        final List<Transform> locals;
        final Map<String, Matrix4f> cameraBones = new HashMap<>();

        Frame(Rig rig, List<Transform> locals) {
            this.locals = locals;
            Map<String, Matrix4f> worlds = new HashMap<>();
            for (int i = 0; i < rig.bones.size(); ++i) {
                Bone bone = rig.bones.get(i);
                Matrix4f world = locals.get(i).matrix();
                // Parents come earlier in the list, so their world matrix is already stored; the
                // copy keeps that stored matrix from being mutated by mul.
                if (bone.parent >= 0) world = new Matrix4f(worlds.get(rig.bones.get(bone.parent).name)).mul(world);
                worlds.put(bone.name, world);
            }
            // Express every bone relative to the tag_camera bone
            Matrix4f inverse = new Matrix4f(worlds.getOrDefault("tag_camera", new Matrix4f())).invert();
            // Without a tag_camera bone, identity is inverted and every matrix stays in rig space;
            // copying the inverse for each bone leaves the shared one unchanged.
            worlds.forEach((name, world) -> cameraBones.put(name, new Matrix4f(inverse).mul(world)));
        }
    }

    /**
     * Throws on a missing or malformed resource; clip() and rig() catch this and cache the
     * failure.
     */
    private static JsonObject load(String id) throws Exception {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("zalvinex",
                "mw/animations/" + id + ".json");
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(resource);
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static Clip clip(String id) {
        // Validation errors thrown by the Clip constructor are caught here too, so a bad file
        // counts as unavailable.
        return CLIPS.computeIfAbsent(id, key -> {
            try { return Optional.of(new Clip(load(key))); }
            catch (Exception exception) { LOGGER.warn("Targeting clip {} unavailable; using the static item renderer", key, exception); return Optional.empty(); }
        }).orElse(null);
    }

    static Rig rig(String family) {
        return RIGS.computeIfAbsent(family, key -> {
            try { return Optional.of(new Rig(load(key + "_rig"))); }
            catch (Exception exception) { LOGGER.warn("Targeting rig {} unavailable; using the static item renderer", key, exception); return Optional.empty(); }
        }).orElse(null);
    }

    /**
     * A family is usable only if its rig and all five action clips load; spotter also needs its
     * three ads clips. Calling this also fills the caches.
     */
    static boolean available(String family) {
        if (rig(family) == null) return false;
        for (String action : new String[]{"raise", "idle", "idle_active", "fire", "drop"}) if (clip(family + "_" + action) == null) return false;
        return !family.equals("spotter") || clip("spotter_ads_up") != null && clip("spotter_ads_down") != null && clip("spotter_ads_settle") != null;
    }

    /**
     * Clip length in ticks: last frame 30 at 30 fps gives 20 ticks; a missing clip gives 0.
     */
    static float ticks(String id) { Clip clip = clip(id); return clip == null ? 0f : clip.last / clip.fps * 20f; }

    /**
     * Samples only the spotter rig's tag_ads bone, from its bind pose, to produce the aim
     * transform that sample() substitutes for that bone.
     */
    static Transform aim(String id, float elapsedTicks) {
        Rig rig = rig("spotter");
        Clip clip = clip(id);
        if (rig == null || clip == null) return null;
        Bone bone = rig.bones.get(rig.indices.get("tag_ads"));
        Transform local = new Transform(bone.bind);
        clip.apply(bone.name, elapsedTicks * clip.fps / 20f, local, bone.bind);
        return local;
    }

    /**
     * alpha weights the new pose against previous; at 1 or more the previous frame is ignored.
     */
    static Frame sample(String family, String action, float elapsedTicks, boolean addIdle, Transform aim, Frame previous, float alpha) {
        Rig rig = rig(family);
        Clip primary = clip(family + "_" + action);
        Clip idle = addIdle ? clip(family + "_idle_active") : null;
        if (rig == null || primary == null) return null;
        List<Transform> locals = new ArrayList<>(rig.bones.size());
        for (int i = 0; i < rig.bones.size(); ++i) {
            Bone bone = rig.bones.get(i);
            Transform local = new Transform(bone.bind);
            primary.apply(bone.name, elapsedTicks * primary.fps / 20f, local, bone.bind);
            // Idle time wraps at its last frame (at least 1); with last 40 at 20 fps, 50 ticks
            // gives frame 50, which wraps to 10.
            if (addIdle && idle != null) idle.apply(bone.name, (elapsedTicks * idle.fps / 20f) % Math.max(1f, idle.last), local, bone.bind);
            // The aim transform replaces both clips' results for tag_ads but is applied before
            // blending, so it is still smoothed.
            if (aim != null && bone.name.equals("tag_ads")) local = new Transform(aim);
            // The index check skips blending for bones beyond a previous frame with fewer bones;
            // alpha 0.25 moves each bone a quarter of the way to its new pose.
            if (previous != null && i < previous.locals.size() && alpha < 1f) {
                Transform old = previous.locals.get(i);
                local.position.set(new Vector3f(old.position).lerp(local.position, alpha));
                local.scale.set(new Vector3f(old.scale).lerp(local.scale, alpha));
                Quaternionf target = new Quaternionf(local.rotation);
                if (old.rotation.dot(target) < 0f) target.mul(-1f);
                local.rotation.set(old.rotation).slerp(target, alpha).normalize();
            }
            locals.add(local);
        }
        return new Frame(rig, locals);
    }

    /**
     * Emptying both caches makes later lookups reload from resources and retry ids that failed
     * before.
     */
    static void clear() { CLIPS.clear(); RIGS.clear(); }

    private static Vector3f vector(JsonArray values) {
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    /**
     * Bind rotations are normalized on load, so curve math starts from unit quaternions.
     */
    private static Quaternionf quaternion(JsonArray values) {
        return new Quaternionf(values.get(0).getAsFloat(), values.get(1).getAsFloat(),
                values.get(2).getAsFloat(), values.get(3).getAsFloat()).normalize();
    }
}
