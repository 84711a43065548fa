/*
 * Loads animation clips from JSON resources on demand and caches one instance per id. Each clip
 * holds keyframe curves per bone and property, plus named notification frames. local() evaluates a
 * bone's curves at a fractional frame over a bind pose and returns a matrix; root() and
 * notifyTick() build on it and on the notifications. A missing or unreadable clip becomes an empty
 * 30 fps clip, so callers get bind poses and fallback ticks instead of errors.
 */
package net.zalvinex.universal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NativeCurveSet {
    private static final Map<String, NativeCurveSet> CACHE = new HashMap<>();
    public final float fps;
    public final float last;
    private final Map<String, Map<String, Curve>> channels = new HashMap<>();
    private final Map<String, Integer> notifications = new HashMap<>();

    private NativeCurveSet(JsonObject json) {
        fps = json.get("fps").getAsFloat();
        last = json.get("last_frame").getAsFloat();
        for (var item : json.getAsJsonArray("curves")) {
            JsonObject curve = item.getAsJsonObject();
            // A second curve for the same bone and property replaces the first.
            channels.computeIfAbsent(curve.get("bone").getAsString(), k -> new HashMap<>())
                    .put(curve.get("property").getAsString(), new Curve(curve));
        }
        if (json.has("notifications")) {
            for (var item : json.getAsJsonArray("notifications")) {
                JsonObject notification = item.getAsJsonObject();
                var frames = notification.getAsJsonArray("frames");
                // Only the first frame of a notification is kept, and notifications with no frames
                // are left out, so notifyTick uses the fallback for them.
                if (!frames.isEmpty()) {
                    notifications.put(notification.get("name").getAsString(), frames.get(0).getAsInt());
                }
            }
        }
    }

    public static synchronized NativeCurveSet get(String id) {
        // Failed loads are cached too, so a broken clip is not retried. Read or parse failures are
        // logged; a missing resource is not.
        return CACHE.computeIfAbsent(id, key -> {
            try (var stream = NativeCurveSet.class.getResourceAsStream(
                    "/assets/zalvinex/mw/animations/" + key + ".json")) {
                if (stream == null) {
                    return new NativeCurveSet(JsonParser.parseString(
                            "{\"fps\":30,\"last_frame\":0,\"curves\":[]}").getAsJsonObject());
                }
                return new NativeCurveSet(JsonParser.parseReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException failure) {
                LogUtils.getLogger().warn("Native animation unavailable: {}", key, failure);
                return new NativeCurveSet(JsonParser.parseString(
                        "{\"fps\":30,\"last_frame\":0,\"curves\":[]}").getAsJsonObject());
            }
        });
    }

    public Matrix4f local(
            String bone, float frame, Vector3f position, Quaternionf rotation, Vector3f scale) {
        Map<String, Curve> group = channels.get(bone);
        Vector3f p = new Vector3f(position);
        Vector3f s = new Vector3f(scale);
        Quaternionf q = new Quaternionf(rotation);
        if (group != null) {
            // Channels are "tx"/"ty"/"tz" and "sx"/"sy"/"sz", and an axis without a curve keeps
            // its bind value.
            for (int i = 0; i < 3; i++) {
                Curve c = group.get("t" + "xyz".charAt(i));
                if (c != null) {
                    p.setComponent(i, c.scalar(frame, p.get(i)));
                }
                c = group.get("s" + "xyz".charAt(i));
                if (c != null) {
                    s.setComponent(i, c.scalar(frame, s.get(i)));
                }
            }
            Curve c = group.get("rq");
            if (c != null) {
                q = c.rotation(frame, q);
            }
        }
        // Composed as translate, rotate, scale, so a point is scaled first and moved last.
        return new Matrix4f().translation(p).rotate(q).scale(s);
    }

    /**
     * With no tag_origin curves this returns zero, because the bind pose is zero translation,
     * identity rotation and unit scale.
     */
    public Vec3 root(float frame) {
        Vector3f translation = local(
                        "tag_origin",
                        frame,
                        new Vector3f(),
                        new Quaternionf(),
                        new Vector3f(1f))
                .getTranslation(new Vector3f());
        return new Vec3(translation.x, translation.y, translation.z);
    }

    public int notifyTick(String name, int fallback) {
        Integer frame = notifications.get(name);
        // Frame 10 at 30 fps is 6.67 ticks, which rounds up to 7.
        return frame == null ? fallback : (int) Math.ceil(frame / fps * 20f);
    }

    /**
     * One keyframe channel. frames must be ascending for the binary search, and values hold one
     * float per key, or x, y, z, w per key for rotations. Mode "absolute" replaces the bind value;
     * any other mode adds to it, scaled by weight, which defaults to 1.
     */
    private static final class Curve {
        final int[] frames;
        final float[] values;
        final String mode;
        final float weight;

        Curve(JsonObject json) {
            frames = new int[json.getAsJsonArray("frames").size()];
            values = new float[json.getAsJsonArray("values").size()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = json.getAsJsonArray("frames").get(i).getAsInt();
            }
            for (int i = 0; i < values.length; i++) {
                values[i] = json.getAsJsonArray("values").get(i).getAsFloat();
            }
            mode = json.get("mode").getAsString();
            weight = json.has("weight") ? json.get("weight").getAsFloat() : 1f;
        }

        /**
         * Returns the last key at or before the frame, or 0 if the frame precedes every key. For
         * frames [0, 10, 20] at 15, mid 1 holds 10 so lo is 1, then mid 2 holds 20 so hi is 1,
         * giving 1.
         */
        int lower(float frame) {
            int lo = 0;
            int hi = frames.length - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) / 2;
                if (frames[mid] <= frame) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }

        /**
         * Values hold before the first key and after the last, because the fraction is clamped and
         * is 0 when the indices or frames coincide. Keys at 10 and 20 with time 15 give 0.5.
         */
        float fraction(float time, int lo, int hi) {
            return lo == hi || frames[hi] == frames[lo]
                    ? 0f : Mth.clamp((time - frames[lo]) / (float) (frames[hi] - frames[lo]), 0f, 1f);
        }

        float scalar(float time, float bind) {
            int lo = lower(time);
            int hi = Math.min(lo + 1, frames.length - 1);
            float value = Mth.lerp(fraction(time, lo, hi), values[lo], values[hi]);
            // Additive example: bind 2, value 0.5 and weight 0.5 give 2.25.
            return mode.equals("absolute") ? value : bind + value * weight;
        }

        Quaternionf rotation(float time, Quaternionf bind) {
            int lo = lower(time);
            int hi = Math.min(lo + 1, frames.length - 1);
            Quaternionf from = at(lo);
            Quaternionf to = at(hi);
            // Negating one quaternion when the dot product is negative makes slerp take the
            // shorter arc. Both quaternions are fresh copies, so the stored values stay intact.
            if (from.dot(to) < 0f) {
                to.mul(-1f);
            }
            from.slerp(to, fraction(time, lo, hi)).normalize();
            // The clamped weight blends the key rotation from identity, and the result is applied
            // after the bind rotation.
            return mode.equals("absolute") ? from : new Quaternionf(bind)
                    .mul(new Quaternionf().slerp(from, Mth.clamp(weight, 0f, 1f)))
                    .normalize();
        }

        Quaternionf at(int i) {
            int base = i * 4;
            return new Quaternionf(values[base], values[base + 1], values[base + 2], values[base + 3]).normalize();
        }
    }
}
