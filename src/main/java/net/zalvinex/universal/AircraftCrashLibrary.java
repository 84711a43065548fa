/*
 * Shared tables and math for the crash. It holds the variant codes 100 to 104, with finished
 * stages 100 higher, and the gunship timings in crash ticks. It loads a JSON audio role table once
 * and picks sounds from it by selector. It also places pilot animation joints and the pilot camera
 * in world space by composing scene socket and track matrices with the aircraft's yaw, pitch and
 * crash roll.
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
import java.util.Map;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AircraftCrashLibrary {
    /**
     * The table is read during class initialization, so a missing or malformed resource makes the
     * first use of this class fail.
     */
    private static final JsonObject AUDIO = read("aircraft-crash-audio");
    public static final int GUNSHIP = 100;
    public static final int APACHE_MISSILE = 101;
    public static final int APACHE_BULLET = 102;
    public static final int VTOL = 103;
    public static final int ESCORT = 104;
    /**
     * These tick values are counted from the start of the crash. GUNSHIP_OUTRO is the duration
     * sent to the gunship pilot.
     */
    public static final int GUNSHIP_AIRBURST = 60;
    public static final int GUNSHIP_DELETE = 260;
    public static final int GUNSHIP_SHAKE = 187;
    public static final int GUNSHIP_OUTRO = 120;

    private AircraftCrashLibrary() {
    }

    private static JsonObject read(String name) {
        try (InputStream stream = AircraftCrashLibrary.class.getResourceAsStream("/assets/zalvinex/mw/" + name + ".json")) {
            if (stream == null) {
                throw new IOException("Missing crash resource " + name);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Invalid crash resources", exception);
        }
    }

    // Stages from 200 upward mark a finished crash of variant (stage - 100).
    public static int variant(int stage) {
        return stage >= 200 ? stage - 100 : stage;
    }

    /**
     * True only for stages 100 to 104 and their finished forms 200 to 204. Stages 105 to 199 map
     * to themselves and fail the check.
     */
    public static boolean stage(int stage) {
        int variant = variant(stage);
        return variant >= GUNSHIP && variant <= ESCORT;
    }

    public static String pilotAction(int variant) {
        return variant == APACHE_MISSILE
                ? "iw9_mp_ks_ahotel64_crash_player"
                : "iw9_mp_ks_ahotel64_shot_player";
    }

    public static int pilotEnd(int variant) {
        // Reads the "end" notify tick from the scene curve of the pilot action for this variant,
        // passing 54 for the missile variant and 67 for the bullet variant.
        return NativeCurveSet.get("scene_" + pilotAction(variant)).notifyTick("end", variant == APACHE_MISSILE ? 54 : 67);
    }

    /**
     * floorMod keeps negative selectors in range: -1 with 3 choices picks index 2. Null is
     * returned when the role is missing or empty.
     */
    public static SoundEvent sound(String role, int selector) {
        JsonArray choices = AUDIO.getAsJsonObject("roles").getAsJsonArray(role);
        if (choices == null || choices.isEmpty()) {
            return null;
        }
        return NativeAudio.event(choices.get(Math.floorMod(selector, choices.size())).getAsString());
    }

    /**
     * True only for sounds in the zalvinex namespace whose path is listed under any role except
     * gunship_outro and apache_player.
     */
    public static boolean positionalSound(ResourceLocation sound) {
        if (!sound.getNamespace().equals("zalvinex")) {
            return false;
        }
        for (Map.Entry<String, JsonElement> role : AUDIO.getAsJsonObject("roles").entrySet()) {
            if (role.getKey().equals("gunship_outro") || role.getKey().equals("apache_player")) {
                continue;
            }
            for (JsonElement choice : role.getValue().getAsJsonArray()) {
                if (choice.getAsString().equals(sound.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The gunship never rolls. For other variants, a sine ease over the first 16 ticks is
     * multiplied by a ramp of 1.5 degrees per tick, capped at 50. At tick 8 this gives 0.707 × 12,
     * about 8.5 degrees; at tick 16 it gives 24. From tick 34 on, the roll stays at 50.
     */
    public static float roll(int variant, float crashTicks) {
        if (variant == GUNSHIP) {
            return 0.0F;
        }
        return (float) Math.sin(Math.min(1.0F, crashTicks / 16.0F) * Math.PI / 2.0)
                * Math.min(50.0F, crashTicks * 1.5F);
    }

    /**
     * The rotations are composed in Y, X, Z order: 180 minus yaw, then negative pitch, then roll,
     * each converted from degrees.
     */
    public static Quaternionf attitude(float yaw, float pitch, float roll) {
        return new Quaternionf().rotateY((float) Math.toRadians(180.0F - yaw))
                .rotateX((float) Math.toRadians(-pitch))
                .rotateZ((float) Math.toRadians(roll));
    }

    public static Vec3 worldOffset(Vector3f local, float yaw, float pitch, float roll) {
        // The local axes are remapped and scaled by 0.01 before rotation. For example, local (100,
        // 0, 0) becomes (0, 0, -1).
        Vector3f scene = new Vector3f(-local.y, local.z, -local.x).mul(0.01F);
        Vector3f world = attitude(yaw, pitch, roll).transform(scene);
        return new Vec3(world.x, world.y, world.z);
    }

    public static Matrix4f chopperAttach() {
        return SceneEntryLibrary.socket("scene_chopper", SceneEntryLibrary.pose("scene_chopper", "", 0.0F), "body_animate_jnt");
    }

    public static Matrix4f pilotCamera(int variant, float tick) {
        return chopperAttach().mul(SceneEntryLibrary.track(variant == APACHE_MISSILE
                ? "crash_gunner_missile_crash_camera" : "crash_gunner_bullet_crash_camera").at(tick));
    }

    /**
     * The pilot pose is sampled at the tick and the joint's socket is composed with the chopper
     * attachment. Its translation is then rotated by the unit's current yaw and pitch, plus the
     * crash roll, and added to the unit's position.
     */
    public static Vec3 pilotTag(TacticalUnitEntity unit, String tag, float tick) {
        Map<String, Matrix4f> pose = SceneEntryLibrary.pose("crash_pilot_western", pilotAction(variant(unit.stage())), tick);
        Matrix4f matrix = chopperAttach().mul(SceneEntryLibrary.socket("crash_pilot_western", pose, tag));
        return unit.position().add(worldOffset(matrix.getTranslation(new Vector3f()),
                unit.flightYaw(), unit.flightPitch(), roll(variant(unit.stage()), tick)));
    }
}
