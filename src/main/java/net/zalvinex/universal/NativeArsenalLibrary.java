/*
 * Loads a JSON tuning file and a bone rig from classpath resources once, at class initialization,
 * and answers queries from them. If either resource is missing or fails to parse, the static
 * initializer throws IllegalStateException and the class becomes unusable. For socket queries, it
 * picks a NativeCurveSet clip by how long the item has been used and poses every rig bone at that
 * frame. It then takes the flash and brass tags relative to the camera tag, caches them per tick
 * key, and places them in the world from the player's eye and rotation.
 */
package net.zalvinex.universal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NativeArsenalLibrary {
    /**
     * DATA must stay above the constants below, because static fields initialize in textual order
     * and those constants read it.
     */
    private static final JsonObject DATA = read();
    private static final JsonArray MINIGUN_RIG = minigunRig();
    private static final Map<Integer, Map<String, Vector3f>> SOCKETS = new LinkedHashMap<>();
    public static final int CHARGE_TICKS = DATA.getAsJsonObject("m134").get("chargeTicks").getAsInt();
    public static final int THROW_RELEASE = DATA.getAsJsonObject("cluster").get("throwReleaseTicks").getAsInt();
    public static final int THROW_DURATION = DATA.getAsJsonObject("cluster").get("throwDurationTicks").getAsInt();

    private NativeArsenalLibrary() {
    }

    private static JsonObject read() {
        try (var stream = NativeArsenalLibrary.class.getResourceAsStream("/assets/zalvinex/mw/csj21.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing native arsenal config");
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load native arsenal config", failure);
        }
    }

    public static String lod(String family, int tier) {
        var rows = DATA.getAsJsonObject("lods").getAsJsonArray(family);
        if (rows == null || rows.isEmpty()) {
            return family;
        }
        // With four rows, tier 0 picks index 1, tier 1 picks index 2 and any other tier picks
        // index 3. With one row, every tier picks index 0. A family with no rows returns its own
        // name.
        int wanted = tier == 0 ? Math.min(1, rows.size() - 1)
            : tier == 1 ? Math.max(0, rows.size() - 2)
            : rows.size() - 1;
        return rows.get(wanted).getAsJsonObject().get("id").getAsString();
    }

    public static Vec3 discOffset(final int index, final float yaw) {
        // Axes are remapped before rotation: source x becomes -z, source y becomes -x and source z
        // becomes y.
        var disc = DATA.getAsJsonObject("cluster")
            .getAsJsonArray("discs")
            .get(index)
            .getAsJsonArray();
        // Source data is in inches; 0.0254 converts to blocks (metres)
        Vec3 source = new Vec3(-disc.get(1).getAsDouble(), disc.get(2).getAsDouble(), -disc.get(0).getAsDouble())
            .scale(0.0254);
        // Rotation about Y is by (180 - yaw) degrees, so at yaw 180 the remapped offset is used
        // unchanged.
        return source.yRot((180.0f - yaw) * ((float) Math.PI / 180f));
    }

    /**
     * Unlike the constants above, this value is read from DATA on every call.
     */
    public static int releaseWait() {
        return DATA.getAsJsonObject("cluster").get("releaseWaitTicks").getAsInt();
    }

    private static JsonArray minigunRig() {
        try (var stream = NativeArsenalLibrary.class.getResourceAsStream("/assets/zalvinex/mw/animations/m13421_rig.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing minigun rig");
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject()
                .getAsJsonArray("bones");
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot load minigun rig", failure);
        }
    }

    private static Vector3f vector(JsonArray components) {
        return new Vector3f(components.get(0).getAsFloat(), components.get(1).getAsFloat(), components.get(2).getAsFloat());
    }

    public static Vec3 minigunSocket(final Player player, final String name, final int using) {
        // The first CHARGE_TICKS ticks of use play the charge clip, and after that the fire clip
        // loops. Game ticks become clip frames at 20 ticks per second, so 6 ticks at 30 fps is
        // frame 9.
        NativeCurveSet clip = NativeCurveSet.get(using < CHARGE_TICKS ? "m13421_charge" : "m13421_fire");
        float frame = using < CHARGE_TICKS
            ? using * clip.fps / 20f
            : (using - CHARGE_TICKS) * clip.fps / 20f % Math.max(1f, clip.last);
        // Charge ticks keep their own number as the key. Fire ticks fold into a cycle of
        // (int)(last * 2) starting at CHARGE_TICKS, so the two ranges never collide. With
        // CHARGE_TICKS 10 and last 15, using 45 gives 10 + 35 % 30 = 15.
        int key = using < CHARGE_TICKS
            ? using
            : CHARGE_TICKS + (using - CHARGE_TICKS) % Math.max(1, (int) (clip.last * 2f));
        Vector3f p = sockets(key, clip, frame).get(name);
        // An unknown socket name, or a rig without tag_camera, falls back to the eye position.
        if (p == null) {
            return player.getEyePosition();
        }
        boolean left = (player.getUsedItemHand() == InteractionHand.MAIN_HAND
            ? player.getMainArm()
            : player.getMainArm().getOpposite()) == HumanoidArm.LEFT;
        // Rig x points forward, y sideways and z up, and the sideways axis flips for a left arm so
        // the socket mirrors. The offset is pitched before it is yawed into world space.
        Vec3 offset = new Vec3(left ? p.y : -p.y, p.z, -p.x)
            .scale(0.0254)
            .xRot(player.getXRot() * ((float) Math.PI / 180f))
            .yRot((180f - player.getYRot()) * ((float) Math.PI / 180f));
        return player.getEyePosition().add(offset);
    }

    /**
     * Synchronized because SOCKETS is a plain LinkedHashMap shared by callers. Each bone's "p"
     * indexes bones already processed, so parents must precede children. A bone's global matrix is
     * its parent's global matrix times its own local pose.
     */
    private static synchronized Map<String, Vector3f> sockets(int key, NativeCurveSet clip, float frame) {
        Map<String, Vector3f> cached = SOCKETS.get(key);
        if (cached != null) {
            return cached;
        }
        Map<String, Matrix4f> global = new HashMap<>();
        List<String> names = new ArrayList<>();
        for (JsonElement element : MINIGUN_RIG) {
            JsonObject boneObject = element.getAsJsonObject();
            String bone = boneObject.get("n").getAsString();
            JsonArray q = boneObject.getAsJsonArray("lr");
            Matrix4f m = clip.local(
                bone,
                frame,
                vector(boneObject.getAsJsonArray("lp")),
                new Quaternionf(
                    q.get(0).getAsFloat(),
                    q.get(1).getAsFloat(),
                    q.get(2).getAsFloat(),
                    q.get(3).getAsFloat()
                ),
                vector(boneObject.getAsJsonArray("s"))
            );
            int parent = boneObject.get("p").getAsInt();
            if (parent >= 0) {
                m = new Matrix4f(global.get(names.get(parent))).mul(m);
            }
            global.put(bone, m);
            names.add(bone);
        }
        Map<String, Vector3f> result = new HashMap<>();
        // Multiplying the inverse camera matrix by a tag's global matrix gives the tag's
        // translation in camera space.
        Matrix4f camera = global.get("tag_camera");
        if (camera != null) {
            Matrix4f inverse = new Matrix4f(camera).invert();
            for (String name : new String[]{"tag_flash", "tag_brass"}) {
                if (global.containsKey(name)) {
                    result.put(name, new Matrix4f(inverse).mul(global.get(name)).getTranslation(new Vector3f()));
                }
            }
        }
        // At 256 entries, the earliest inserted key is evicted before the new one is stored.
        if (SOCKETS.size() >= 256) {
            SOCKETS.remove(SOCKETS.keySet().iterator().next());
        }
        SOCKETS.put(key, Map.copyOf(result));
        return result;
    }

    public static boolean positionalSound(ResourceLocation id) {
        return id.getNamespace().equals("zalvinex") && id.getPath().startsWith("native.csj21.");
    }
}
