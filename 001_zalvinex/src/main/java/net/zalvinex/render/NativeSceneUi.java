/*
 * Resolves an exported widget layout into positioned, animated image layers and draws them through
 * Minecraft's GUI renderer. The layout JSON (scene-ui.json, with the widgets and images of
 * cruise-phone-ui.json merged in) and the tablet text styles are read lazily into static fields. A
 * caller asks for one node (state, bounds) or a whole widget (layers); layer() applies the node's
 * keyframe timelines for the chosen sequence and time, then maps its anchors to pixels. drawLayer
 * and draw then blit each layer with its alpha. Every cache is static and shared, and reset()
 * empties all of them and closes the decoded images.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvinex.render.tablet.TabletCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Exported scene layout drawn through Minecraft's GUI renderer. */
public final class NativeSceneUi {
  /**
   * Pixel rectangle in the caller's target space: x and y are the left and top edges, w and h are
   * positive when right exceeds left and bottom exceeds top.
   */
  public record Rect(float x, float y, float w, float h) {
  }

  /**
   * Node state after animation; alpha is already clamped to 0..1 and forced to 0 when hidden, and
   * scale is 1 plus the authored offset, never below 0.01.
   */
  public record Layer(
      String image, Rect rect, float alpha, float rotation, float scale,
      boolean sprite) {
  }

  /**
   * Null means not loaded yet; a failed load leaves an empty object, so a missing resource is not
   * read again until reset().
   */
  private static JsonObject data, textData;
  /**
   * Decoded pixels per image key; an empty Optional records a failed decode so it is not retried,
   * and the images stay owned by this map until reset() closes them.
   */
  private static final java.util.Map<String, java.util.Optional<NativeImage>> pixels =
      new java.util.HashMap<>();
  /**
   * Texture metadata per image key, including empty entries for keys absent from the images
   * section.
   */
  private static final java.util.Map<String, java.util.Optional<ImageAsset>> IMAGES =
      new java.util.HashMap<>();
  private enum Visibility { UNCHANGED, HIDDEN, VISIBLE }

  /**
   * Numeric steps interpolate toward target; non-numeric steps carry an image swap or visibility
   * change that applies only once the step has fully elapsed.
   */
  private record Step(
      float duration, String easing, boolean numeric, float target, String image,
      Visibility visibility) {
  }

  private record Timeline(String property, List<Step> steps) {
  }

  private record ImageAsset(ResourceLocation texture, int width, int height) {
  }

  /**
   * Keyed by the identity of the tracks array inside the loaded data, so entries are valid only
   * while that data object lives; reset() clears both together.
   */
  private static final Map<JsonArray, List<Timeline>> TIMELINES =
      new IdentityHashMap<>();
  /**
   * Only all-digit keys of a track are frames; any other key in the track object is ignored.
   */
  private static final Pattern FRAME_KEY =
      Pattern.compile("[0-9]+");
  /**
   * Captures the quoted name in a RegisterMaterial( "name" ) call, with exactly one space inside
   * each parenthesis.
   */
  private static final Pattern REGISTER_MATERIAL =
      Pattern.compile("RegisterMaterial\\( [\"]([^\"]+)[\"] \\)");
  private static final Pattern MATERIAL_LITERAL =
      Pattern.compile("^material\\(([A-Za-z0-9_]+)\\)$");

  private NativeSceneUi() {
  }

  /**
   * Images are closed before the map is cleared so their native memory is released; later calls
   * reload everything from resources.
   */
  static void reset() {
    textData = null;
    data = null;
    TIMELINES.clear();
    IMAGES.clear();
    pixels.values().forEach(image -> image.ifPresent(NativeImage::close));
    pixels.clear();
  }

  /** Renders one text field of the activation tablet in the tablet's composite space. */
  public static void tabletText(
      TabletCanvas canvas, String field, Component value, String sequence,
      float time, int width, int height) {
    // Loaded once; if it fails, the empty object makes every field return early from then on.
    if (textData == null) {
      try (var reader = Minecraft.getInstance().getResourceManager().openAsReader(
              ResourceLocation.fromNamespaceAndPath(
                  "zalvinex", "mw/tablet-text.json"))) {
        textData = JsonParser.parseReader(reader).getAsJsonObject();
      } catch (Exception exception) {
        textData = new JsonObject();
        LogUtils.getLogger().warn("Tablet text layout unavailable", exception);
      }
    }
    if (!textData.has(field)) return;
    JsonObject style = textData.getAsJsonObject(field);
    // Position and fade come from the tablet widget's node that has the same name as the text
    // field.
    Layer layer = state(
        "StreakActivationTablet", field, sequence, time, width, height);
    if (layer == null || layer.alpha() <= 0f) return;
    Rect rect = layer.rect();
    // Font size scales with width against a 768-pixel reference: fontSize 24 at width 1536 gives
    // 48. Only the exact alignment "Center" centres the text.
    canvas.text(value, new TabletCanvas.Box(
            Math.round(rect.x()), Math.round(rect.y()),
            Math.round(rect.w()), Math.round(rect.h())),
        Math.round(style.get("fontSize").getAsFloat() * width / 768f),
        0xFFB7D889, layer.alpha(),
        style.get("alignment").getAsString().equals("Center"));
  }

  private static JsonObject data() {
    if (data == null) {
      try (var reader = Minecraft.getInstance().getResourceManager()
          .getResourceOrThrow(
              ResourceLocation.fromNamespaceAndPath(
                  "zalvinex", "mw/scene-ui.json")).openAsReader()) {
        data = JsonParser.parseReader(reader).getAsJsonObject();
      } catch (Exception exception) {
        data = new JsonObject();
        LogUtils.getLogger().warn("Native scene UI data unavailable", exception);
      }
    }
    // The marker is set before reading, so the merge runs once even when the extra file fails to
    // load.
    if (!data.has("cruisePhoneLoaded")) {
      data.addProperty("cruisePhoneLoaded", true);
      try (var reader = Minecraft.getInstance().getResourceManager()
          .openAsReader(ResourceLocation.fromNamespaceAndPath(
              "zalvinex", "mw/cruise-phone-ui.json"))) {
        JsonObject extra = JsonParser.parseReader(reader).getAsJsonObject();
        for (String section : List.of("widgets", "images")) {
          if (!data.has(section)) data.add(section, new JsonObject());
          for (var entry : extra.getAsJsonObject(section).entrySet()) {
            // Entries from the extra file replace same-named entries already present.
            data.getAsJsonObject(section).add(entry.getKey(), entry.getValue());
          }
        }
      } catch (Exception exception) {
        LogUtils.getLogger().warn("Cruise and phone UI unavailable", exception);
      }
    }
    return data;
  }

  /**
   * Returns null when the layout has no widgets section or no widget of that name.
   */
  static JsonObject widget(String name) {
    JsonObject widgets = data().getAsJsonObject("widgets");
    return widgets == null ? null : widgets.getAsJsonObject(name);
  }

  /** Returns the authored bounds at time zero with no sequence applied. */
  public static Rect bounds(
      String widgetName, String nodeName, float width, float height) {
    JsonObject widget = widget(widgetName);
    if (widget == null
        || !widget.getAsJsonObject("nodes").has(nodeName)) return null;
    return layer(widget, nodeName, "", 0f, width, height).rect();
  }

  /**
   * Returns null when the widget or node is missing.
   */
  public static Layer state(
      String widgetName, String nodeName, String sequence, float seconds,
      float width, float height) {
    JsonObject widget = widget(widgetName);
    return widget == null || !widget.getAsJsonObject("nodes").has(nodeName)
        ? null : layer(widget, nodeName, sequence, seconds, width, height);
  }

  /**
   * Walks nodes in JSON order. Mask and Blackout nodes are always skipped, the listed decorative
   * nodes only when nukeAsset is false, and a layer is kept only if it has an image and alpha
   * above 0.001.
   */
  public static List<Layer> layers(
      String widgetName, String sequence, float seconds, float width,
      float height, boolean nukeAsset) {
    JsonObject widget = widget(widgetName);
    if (widget == null) return List.of();
    List<Layer> out = new ArrayList<>();
    for (var entry : widget.getAsJsonObject("nodes").entrySet()) {
      String name = entry.getKey();
      // Every node must be a JSON object.
      entry.getValue().getAsJsonObject();
      if (name.contains("Mask") || name.contains("Blackout")) continue;
      if (!nukeAsset && (name.contains("Keypad") || name.contains("Numpad")
          || name.contains("Marker") || name.contains("Glow")
          || name.equals("NukeIcons") || name.equals("Arrows")
          || name.equals("BoxesFill") || name.equals("BoxesOutline")
          || name.equals("BackgroundFluff") || name.equals("ButtonOutline"))) {
        continue;
      }
      Layer layer = layer(widget, name, sequence, seconds, width, height);
      if (layer.image() != null && layer.alpha() > 0.001f) out.add(layer);
    }
    return out;
  }

  /**
   * Anchors hold eight numbers: indices 0 to 3 are fractional left, right, top and bottom anchors,
   * and 4 to 7 are offsets in authored widget pixels. An authored scale is an offset from 1, so a
   * missing one means unscaled.
   */
  private static Layer layer(
      JsonObject widget, String name, String sequence, float seconds,
      float width, float height) {
    JsonObject raw = widget.getAsJsonObject("nodes").getAsJsonObject(name);
    JsonArray array = raw.getAsJsonArray("anchors");
    float[] a = new float[8];
    for (int i = 0; i < 8; i++) a[i] = array.get(i).getAsFloat();
    float alpha = raw.has("alpha") ? raw.get("alpha").getAsFloat() : 1f;
    float scale = raw.has("scale") ? raw.get("scale").getAsFloat() : 0f;
    String image = raw.has("image") && !raw.get("image").isJsonNull() ?
        raw.get("image").getAsString() : null;
    float rotation = 0f;
    JsonObject anim = widget.getAsJsonObject("sequences").getAsJsonObject(sequence);
    boolean visible = true;
    JsonArray tracks = anim == null ? null : anim.getAsJsonArray(name);
    // Each tracks array is compiled once and reused on every later frame.
    if (tracks != null) for (Timeline timeline : TIMELINES.computeIfAbsent(
        tracks, NativeSceneUi::compileTimelines)) {
      String property = timeline.property();
      float start = 0f;
      // The first step interpolates from the node's current value of the property.
      float base = property.equals("Alpha") ? alpha
          : property.equals("ZRotation") ? rotation
          : property.equals("Scale") ? scale : anchor(property, a);
      for (Step step : timeline.steps()) {
        // Progress within this step; a zero-length step counts as complete. Example: start 0.5,
        // duration 1, seconds 1 gives 0.5.
        float local = step.duration() <= 0f ? 1f : Mth.clamp(
            (seconds - start) / step.duration(), 0f, 1f);
        if (step.numeric()) {
          // Each numeric step runs from the previous step's target to its own, so steps that have
          // fully elapsed leave the value at their target.
          float value = Mth.lerp(ease(local, step.easing()), base, step.target());
          if (property.equals("Alpha")) alpha = value;
          else if (property.equals("ZRotation")) rotation = value;
          else if (property.equals("Scale")) scale = value;
          else setAnchor(property, a, value);
          base = step.target();
        } else if (local >= 1f) {
          if (step.image() != null) image = step.image();
          if (step.visibility() != Visibility.UNCHANGED) {
            visible = step.visibility() == Visibility.VISIBLE;
          }
        }
        // Stops at the first unfinished step, so later steps have no effect yet.
        if (seconds < start + step.duration()) break;
        start += step.duration();
      }
    }
    // Scale factors from authored widget size to target size.
    float xs = width / widget.get("width").getAsFloat();
    float ys = height / widget.get("height").getAsFloat();
    // Widgets authored at height 1080 scale both axes by the vertical factor, which keeps aspect
    // on wider or narrower targets.
    if (widget.get("height").getAsInt() == 1080) xs = ys;
    // The left edge is measured from the left side and the right edge from the right side.
    // Example: width 1920, widget 1920x1080, a[0]=0.25, a[4]=10 gives left 490.
    float left = width * a[0] + a[4] * xs;
    float right = width * (1f - a[1]) + a[5] * xs;
    float top = height * a[2] + a[6] * ys;
    float bottom = height * (1f - a[3]) + a[7] * ys;
    // When the left and right anchors sum to 1, the node is shifted by the horizontal overscan.
    // Example: target 2560x1080, widget 1920x1080 gives overscan 320. A node with a[0]=0 moves
    // right by 320, one with 0.5 stays, and one with 1 moves left by 320.
    if (widget.has("fixedPixelFieldsCentered")
        && widget.get("fixedPixelFieldsCentered").getAsBoolean()
        && Math.abs(a[0] + a[1] - 1f) < 1e-4f) {
      float overscan = (width - widget.get("width").getAsFloat() * xs) / 2f;
      float shift = overscan * (1f - 2f * a[0]);
      left += shift;
      right += shift;
    }
    return new Layer(image, new Rect(left, top, right - left, bottom - top),
        visible ? Mth.clamp(alpha, 0f, 1f) : 0f, rotation,
        Math.max(0.01f, 1f + scale), raw.has("sprite"));
  }

  /**
   * Each track's frames are sorted numerically so "10" follows "9". Steps are grouped per property
   * in first-seen order, and the property is the text after the last dot of its expression.
   */
  private static List<Timeline> compileTimelines(JsonArray tracks) {
    List<Timeline> out = new ArrayList<>();
    for (JsonElement trackElement : tracks) {
      JsonObject track = trackElement.getAsJsonObject();
      List<String> frames = new ArrayList<>(track.keySet());
      frames.removeIf(frame -> !FRAME_KEY.matcher(frame).matches());
      frames.sort(Comparator.comparingInt(Integer::parseInt));
      Map<String, List<Step>> byProperty = new LinkedHashMap<>();
      for (String frame : frames) {
        JsonObject step = track.getAsJsonObject(frame);
        String property =
            step.getAsJsonObject("property").get("expression").getAsString();
        property = property.substring(property.lastIndexOf('.') + 1);
        byProperty.computeIfAbsent(property, ignored -> new ArrayList<>())
            .add(compileStep(property, step));
      }
      byProperty.forEach(
          (property, steps) -> out.add(new Timeline(property, List.copyOf(steps))));
    }
    return List.copyOf(out);
  }

  /**
   * A missing duration makes the step instant, and a missing easing falls back to linear in
   * ease().
   */
  private static Step compileStep(String property, JsonObject step) {
    float duration = step.has("duration") ? step.get("duration").getAsFloat() : 0f;
    String easing = step.has("easing") ? step.getAsJsonObject("easing")
        .get("expression").getAsString() : "";
    boolean numeric = step.has("numericValue")
        && step.get("numericValue").isJsonPrimitive();
    float target = numeric ? step.get("numericValue").getAsFloat() : 0f;
    String image = null;
    Visibility visibility = Visibility.UNCHANGED;
    if (!numeric && step.has("value") && step.get("value").isJsonObject()) {
      JsonObject value = step.getAsJsonObject("value");
      String expression = value.has("expression") ?
          value.get("expression").getAsString() : "";
      if (property.equals("Image") || property.equals("Material")) {
        Matcher matcher = REGISTER_MATERIAL.matcher(expression);
        // If the expression also matches the material(...) literal form, that name overrides the
        // RegisterMaterial one.
        if (matcher.find()) image = matcher.group(1);
        matcher = MATERIAL_LITERAL.matcher(expression);
        if (matcher.matches()) image = matcher.group(1);
      } else if (property.equals("Visibility")) {
        // Hidden and Collapsed both hide the node; any other ending leaves visibility unchanged.
        if (expression.endsWith(".Hidden") || expression.endsWith(".Collapsed")) {
          visibility = Visibility.HIDDEN;
        } else if (expression.endsWith(".Visible")) {
          visibility = Visibility.VISIBLE;
        }
      }
    }
    return new Step(duration, easing, numeric, target, image, visibility);
  }

  /**
   * Unknown properties start from 0.
   */
  private static float anchor(String property, float[] a) {
    return switch (property) {
      case "Left_Anchor" -> a[0];
      case "Right_Anchor" -> a[1];
      case "Top_Anchor" -> a[2];
      case "Bottom_Anchor" -> a[3];
      case "Left" -> a[4];
      case "Right" -> a[5];
      case "Top" -> a[6];
      case "Bottom" -> a[7];
      default -> 0f;
    };
  }

  /**
   * Unknown properties are ignored.
   */
  private static void setAnchor(String property, float[] a, float value) {
    switch (property) {
      case "Left_Anchor" -> a[0] = value;
      case "Right_Anchor" -> a[1] = value;
      case "Top_Anchor" -> a[2] = value;
      case "Bottom_Anchor" -> a[3] = value;
      case "Left" -> a[4] = value;
      case "Right" -> a[5] = value;
      case "Top" -> a[6] = value;
      case "Bottom" -> a[7] = value;
    }
  }

  /**
   * The curve is chosen by the expression's suffix, which is case-sensitive, and unknown
   * expressions are linear. Example: inOutQuadratic at t=0.75 gives 1 - 0.5²/2 = 0.875.
   */
  private static float ease(float t, String expression) {
    if (expression.endsWith("snap")) return t >= 1f ? 1f : 0f;
    if (expression.endsWith("inQuadratic")) return t * t;
    if (expression.endsWith("outQuadratic")) {
      return 1f - (1f - t) * (1f - t);
    }
    if (expression.endsWith("inCubic")) return t * t * t;
    if (expression.endsWith("outCubic")) return 1f - (float) Math.pow(1f - t, 3);
    if (expression.endsWith("inOutQuadratic")) {
      return t < .5f ? 2f * t * t :
          1f - (float) Math.pow(-2f * t + 2f, 2) / 2f;
    }
    return t;
  }

  /**
   * The texture string is parsed as a resource location, and width and height give the source
   * region used by draw().
   */
  private static java.util.Optional<ImageAsset> image(String key) {
    return IMAGES.computeIfAbsent(key, name -> {
      JsonObject images = data().getAsJsonObject("images");
      if (images == null || !images.has(name)) return java.util.Optional.empty();
      JsonObject raw = images.getAsJsonObject(name);
      return java.util.Optional.of(new ImageAsset(
          ResourceLocation.parse(raw.get("texture").getAsString()),
          raw.get("width").getAsInt(), raw.get("height").getAsInt()));
    });
  }

  static ResourceLocation texture(String key) {
    ImageAsset image = image(key).orElse(null);
    return image == null ? null : image.texture();
  }

  /**
   * Decoded on first request. The returned image belongs to the cache and is closed by reset(),
   * and null means an unknown key or an unreadable texture.
   */
  public static NativeImage pixels(String key) {
    return pixels.computeIfAbsent(key, name -> {
      ResourceLocation texture = texture(name);
      if (texture == null) return java.util.Optional.empty();
      try (InputStream input = Minecraft.getInstance().getResourceManager()
          .open(texture)) {
        return java.util.Optional.of(NativeImage.read(input));
      } catch (Exception exception) {
        return java.util.Optional.empty();
      }
    }).orElse(null);
  }

  /** Draws an exported texture rectangle through Minecraft's GUI renderer. */
  static void draw(GuiGraphics guiGraphics, String key, Rect rect, float alpha) {
    ImageAsset image = image(key).orElse(null);
    // Nothing is drawn for an unknown key, a missing or empty rectangle, or zero alpha.
    if (image == null || rect == null || rect.w() <= 0f || rect.h() <= 0f
        || alpha <= 0f) {
      return;
    }
    // Save the GL blend state and shader colour, and restore them after the blit.
    try (BlendGuard blend = new BlendGuard(guiGraphics, alpha)) {
      // The whole texture is stretched over the rectangle, with edges rounded to whole pixels.
      guiGraphics.blit(image.texture(), Math.round(rect.x()), Math.round(rect.y()),
          Math.round(rect.w()), Math.round(rect.h()), 0f, 0f,
          image.width(), image.height(), image.width(), image.height());
    }
  }

  static void drawLayer(GuiGraphics guiGraphics, Layer layer) {
    Rect rect = layer.rect();
    // When untransformed, the layer is drawn directly in place.
    if (layer.scale() == 1f && layer.rotation() == 0f) {
      draw(guiGraphics, layer.image(), rect, layer.alpha());
      return;
    }
    // The pose moves to the rectangle's centre and the rectangle is redrawn around the origin, so
    // rotation (in degrees about Z) and scale pivot on the centre.
    guiGraphics.pose().pushPose();
    try {
      guiGraphics.pose().translate(
          rect.x() + rect.w() / 2f, rect.y() + rect.h() / 2f, 0f);
      guiGraphics.pose().mulPose(Axis.ZP.rotationDegrees(layer.rotation()));
      guiGraphics.pose().scale(layer.scale(), layer.scale(), 1f);
      draw(guiGraphics, layer.image(),
          new Rect(-rect.w() / 2f, -rect.h() / 2f, rect.w(), rect.h()),
          layer.alpha());
    } finally {
      guiGraphics.pose().popPose();
    }
  }

  /**
   * Flushing before changing state makes earlier batched GUI draws use the old blend and colour.
   * Flushing again in close() makes the blit use the layer alpha before the saved state is
   * restored.
   */
  private static final class BlendGuard implements AutoCloseable {
    private final GuiGraphics gui;
    private final boolean enabled;
    private final int sr, dr, sa, da;
    private final float[] color;

    BlendGuard(GuiGraphics guiGraphics, float alpha) {
      gui = guiGraphics;
      guiGraphics.flush();
      enabled = GL11.glIsEnabled(GL11.GL_BLEND);
      sr = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
      dr = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
      sa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
      da = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
      // Cloned so the saved colour is a snapshot, independent of the following setColor.
      color = RenderSystem.getShaderColor().clone();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      guiGraphics.setColor(1f, 1f, 1f, Mth.clamp(alpha, 0f, 1f));
    }

    @Override
    public void close() {
      gui.flush();
      gui.setColor(color[0], color[1], color[2], color[3]);
      RenderSystem.blendFuncSeparate(sr, dr, sa, da);
      // Blend is disabled again only if it was off before.
      if (!enabled) RenderSystem.disableBlend();
    }
  }
}
