/*
 * Turns a 0-to-1 progress value into a helicopter position on its way to a destination, oriented
 * by the caller's heading. position takes its offset from the scene library's
 * "chopper_flight_root" track when sourceOffset returns one. Otherwise it uses the JSON root track
 * loaded once into TRACK, and if that is null it uses a straight line. The track offsets are made
 * relative to the final frame and scaled so the start lies APPROACH_DISTANCE away and
 * EXTRA_APPROACH_HEIGHT above. They are turned by the heading, then END_HEIGHT above the
 * destination is added and the height is clamped. initialize must run first to place and face the
 * unit; tick then advances it each server tick.
 */
package net.zalvinex.killstreaks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.zalvinex.universal.AircraftAirspace;
import net.zalvinex.universal.SceneEntryLibrary;
import net.zalvinex.universal.StreakTimings;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Helicopter ingress path read from the exported root track, and its aircraft alignment. */
public final class ChopperIngress {
  private record Curve(int[] frames, double[] values) {
    /**
     * Interpolates linearly between keyframes and holds the first or last value outside them. With
     * frames [0,10] and values [0,20], frame 5 gives p = 0.5 and a value of 10. The max(1, …)
     * guards against repeated frame numbers.
     */
    double sample(double frame) {
      if (frame <= frames[0]) return values[0];
      for (int i = 1; i < frames.length; i++) {
        if (frame <= frames[i]) {
          double p = (frame - frames[i - 1]) / Math.max(1, frames[i] - frames[i - 1]);
          return values[i - 1] + (values[i] - values[i - 1]) * p;
        }
      }
      return values[values.length - 1];
    }
  }

  private record RootTrack(Curve x, Curve y, Curve z, int last, Vec3 end,
      double horizontalScale, double verticalScale) {
    Vec3 sample(double progress) {
      // Progress is clamped, so values past 1 stay on the final frame.
      double frame = Mth.clamp(progress, 0.0, 1.0) * last;
      return new Vec3(x.sample(frame), y.sample(frame), z.sample(frame));
    }
  }

  private static final String PATH = "/assets/zalvinex/mw/animations/chopper_heli_intro.json";
  private static final double APPROACH_DISTANCE = 300.0;
  private static final double END_HEIGHT = 40.0;
  private static final double EXTRA_APPROACH_HEIGHT = 26.0;
  /**
   * Loaded once when the class initializes; null if reading fails.
   */
  private static final RootTrack TRACK = load();

  private ChopperIngress() {}

  /** Start of the ingress path for a helicopter called in by the player. */
  public static Vec3 spawnPoint(ServerPlayer player) {
    return position(player.position(), player.getYRot(), 0.0,
        player.level().getMinBuildHeight(), player.level().getMaxBuildHeight());
  }

  public static void initialize(TacticalUnitEntity unit) {
    Vec3 first = position(unit, 0.0);
    // The second sample is one tick along the entry duration and serves only to face the unit
    // along its first movement.
    Vec3 next = position(unit, 1.0 / Math.max(1, StreakTimings.entry("chopper_gunner")));
    unit.setPos(first);
    orient(unit, next.subtract(first));
  }

  /** Moves the unit one step along the ingress path and returns its speed per second. */
  public static float tick(TacticalUnitEntity unit, int elapsed, int duration) {
    // Using elapsed + 1 sends each tick to where the unit should be at the tick's end, so elapsed
    // = duration - 1 reaches progress 1. A zero duration counts as one.
    double progress = Mth.clamp((elapsed + 1.0) / Math.max(1, duration), 0.0, 1.0);
    Vec3 previous = unit.position();
    Vec3 next = position(unit, progress);
    unit.flight(next);
    // Distance covered this tick times 20 ticks per second.
    return (float) previous.distanceTo(next) * 20.0f;
  }

  private static void orient(TacticalUnitEntity unit, Vec3 velocity) {
    // A near-zero vector has no usable direction, so the current orientation is kept.
    if (velocity.lengthSqr() < 1.0E-10) return;
    // Yaw 0 faces +Z, matching the atan2(-x, z) form. Pitch is negated because climbing means a
    // negative pitch.
    float yaw = (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
    float pitch = (float) -Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance()));
    unit.flightOrientation(yaw, pitch);
  }

  /** Sample position for the requested [0,1] progress. */
  private static Vec3 position(TacticalUnitEntity unit, double progress) {
    Vec3 nominal = position(unit.center, unit.heading, progress, unit.level().getMinBuildHeight(),
        unit.level().getMaxBuildHeight());
    // The nominal point goes through the unit's airPosition and then the level's airspace clamp,
    // so the track alone does not set the final position.
    return AircraftAirspace.clamp((ServerLevel) unit.level(), unit.airPosition(nominal));
  }

  /** Ingress position for the given progress, relative to the destination and heading. */
  public static Vec3 position(Vec3 destination, float heading, double progress, int minimum, int maximum) {
    SceneEntryLibrary.Track sourceTrack = SceneEntryLibrary.track("chopper_flight_root");
    var recovered = sourceOffset(sourceTrack, progress);
    Vec3 offset;
    if (recovered != null) {
      // Track axes map to the world as -y to x, z to height and -x to z, each scaled, then the
      // result is turned by 180 - heading about the vertical axis.
      offset = new Vec3(-recovered.y() * recovered.horizontalScale(), recovered.z() * recovered.verticalScale(),
          -recovered.x() * recovered.horizontalScale()).yRot((float) Math.toRadians(180.0f - heading));
    } else if (TRACK != null) {
      // Subtracting the end frame makes progress 1 give a zero offset, so the path finishes
      // END_HEIGHT above the destination.
      Vec3 rawDelta = TRACK.sample(progress).subtract(TRACK.end);
      Vec3 converted = new Vec3(-rawDelta.y * TRACK.horizontalScale,
          rawDelta.z * TRACK.verticalScale, -rawDelta.x * TRACK.horizontalScale);
      offset = converted.yRot((float) Math.toRadians(180.0f - heading));
    } else {
      // At progress 0 the aircraft is 300 blocks back along the heading and 26 higher; at 0.5 it
      // is 150 back and 13 higher; at 1 it has no offset.
      offset = Vec3.directionFromRotation(0.0f, heading).scale(-APPROACH_DISTANCE * (1.0 - progress))
          .add(0.0, EXTRA_APPROACH_HEIGHT * (1.0 - progress), 0.0);
    }
    Vec3 result = destination.add(0.0, END_HEIGHT, 0.0).add(offset);
    // Keeps the result between three blocks above the bottom and five below the top of the world.
    return new Vec3(result.x,
        Mth.clamp(result.y, minimum + 3, maximum - 5), result.z);
  }

  private record Vector3fSource(double x, double y, double z,
      double horizontalScale, double verticalScale) {}

  /**
   * Reads translations at the final frame, the first frame and the requested frame, and makes the
   * last two relative to the end. The scales stretch the start offset to the fixed approach: a
   * horizontal start of 150 gives a scale of 2. The max(1, …) stops tiny offsets from being scaled
   * hugely.
   */
  private static Vector3fSource sourceOffset(SceneEntryLibrary.Track track, double progress) {
    var end = track.frame(track.last).getTranslation(new Vector3f());
    var start = track.frame(0.0f).getTranslation(new Vector3f()).sub(end);
    var position = track.frame((float) progress * track.last)
        .getTranslation(new Vector3f()).sub(end);
    return new Vector3fSource(position.x, position.y, position.z,
        APPROACH_DISTANCE / Math.max(1.0, Math.hypot(start.x, start.y)),
        EXTRA_APPROACH_HEIGHT / Math.max(1.0f, Math.abs(start.z)));
  }

  /**
   * Any failure, such as a missing resource, malformed JSON or incomplete curves, is logged and
   * gives null, which leaves position to its other branches.
   */
  private static RootTrack load() {
    try (InputStream source = ChopperIngress.class.getResourceAsStream(PATH)) {
      if (source == null) throw new IllegalStateException("Missing original helicopter root track");
      JsonObject root = JsonParser.parseReader(
          new InputStreamReader(source, StandardCharsets.UTF_8)).getAsJsonObject();
      int last = root.get("last_frame").getAsInt();
      Map<String, Curve> curves = new HashMap<>();
      for (JsonElement element : root.getAsJsonArray("curves")) {
        JsonObject curve = element.getAsJsonObject();
        String property = curve.get("property").getAsString();
        // Only tx, ty and tz of the tag_origin bone are kept. A repeated property replaces the
        // earlier curve when it is stored below.
        if (!curve.get("bone").getAsString().equals("tag_origin")
            || !property.matches("t[xyz]")) continue;
        JsonArray sourceFrames = curve.getAsJsonArray("frames");
        JsonArray sourceValues = curve.getAsJsonArray("values");
        // A curve needs at least one keyframe and one value per frame, or sample would index out
        // of range.
        if (sourceFrames.size() == 0 || sourceFrames.size() != sourceValues.size()) {
          throw new IllegalStateException("Invalid helicopter root curve");
        }
        int[] frames = new int[sourceFrames.size()];
        double[] values = new double[sourceFrames.size()];
        for (int i = 0; i < frames.length; i++) {
          frames[i] = sourceFrames.get(i).getAsInt();
          values[i] = sourceValues.get(i).getAsDouble();
        }
        curves.put(property, new Curve(frames, values));
      }
      Curve x = curves.get("tx"), y = curves.get("ty"), z = curves.get("tz");
      if (x == null || y == null || z == null) {
        throw new IllegalStateException("Incomplete helicopter root translation");
      }
      Vec3 end = new Vec3(x.sample(last), y.sample(last), z.sample(last));
      Vec3 start = new Vec3(x.sample(0), y.sample(0), z.sample(0)).subtract(end);
      // Same scaling rule as sourceOffset, so both track sources give paths of the same size.
      double horizontalScale = APPROACH_DISTANCE / Math.max(1.0, Math.hypot(start.x, start.y));
      double verticalScale = EXTRA_APPROACH_HEIGHT / Math.max(1.0, Math.abs(start.z));
      return new RootTrack(x, y, z, last, end, horizontalScale, verticalScale);
    } catch (Exception failure) {
      LogUtils.getLogger().error("Could not read original helicopter entry path; using straight approach", failure);
      return null;
    }
  }
}
