/*
 * Loads widget layouts and keyframe animations from JSON resources, turns them into positioned,
 * faded, rotated and scaled image layers, and draws them on a GUI. The scene file, two extra files
 * merged into it, and the tablet text styles are read lazily into static fields; images, decoded
 * pixels and compiled timelines are cached in static maps until reset clears everything. A layer
 * starts from a node's eight anchor values and base properties, then the chosen sequence's
 * timelines are replayed up to the given time before anchors become a screen rectangle. Drawing
 * wraps each blit in a BlendGuard that saves and restores GL blend state and shader colour, unless
 * an open Batch already holds one.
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

public final class NativeSceneUi {
    /**
     * Merged scene JSON, null until the first data() call; a failed read leaves an empty object,
     * so nothing is retried until reset.
     */
    private static JsonObject data;
    private static JsonObject textData;
    /**
     * Number of Batch objects currently open; draw skips its own BlendGuard while this is above
     * zero.
     */
    private static int batchDepth;
    /**
     * Screen rectangle with top-left x, y and size w, h; w or h can come out zero or negative, and
     * draw skips such rectangles.
     */
    public record Rect(float x, float y, float w, float h) {
    }

    /**
     * Fully resolved node state: alpha is already clamped to 0..1 and forced to zero when hidden,
     * scale is one plus the node's scale offset but at least 0.01, and sprite is true whenever the
     * node has a "sprite" key.
     */
    public record Layer(String image, Rect rect, float alpha, float rotation, float scale, boolean sprite) {
    }

    private enum Visibility {
        UNCHANGED, HIDDEN, VISIBLE
    }

    /**
     * One keyframe: numeric steps interpolate towards target over duration, while the others only
     * apply image and visibility once complete.
     */
    private record Step(float duration, String easing, boolean numeric, float target, String image,
            Visibility visibility) {
    }

    private record Timeline(String property, List<Step> steps) {
    }

    /**
     * The width and height are the full texture size, used both as UV extent and texture size so
     * the whole image is stretched into the rectangle.
     */
    private record ImageAsset(ResourceLocation texture, int width, int height) {
    }

    /**
     * Decoded images by image name; an empty Optional records a missing name or failed read so it
     * is not retried, and reset closes every image held here.
     */
    private static final Map<String, Optional<NativeImage>> pixels = new HashMap<>();
    private static final Map<String, Optional<ImageAsset>> IMAGES = new HashMap<>();
    /**
     * Keyed by array identity because Gson's JsonArray hashes and compares by content, which would
     * walk the whole array on each lookup; arrays from a reloaded file simply get new entries.
     */
    private static final Map<JsonArray, List<Timeline>> TIMELINES = new IdentityHashMap<>();
    /**
     * Only all-digit keys in a track are keyframes; other keys are ignored.
     */
    private static final Pattern FRAME_KEY = Pattern.compile("[0-9]+");
    /**
     * Captures the quoted name from a call written with exactly one space inside each parenthesis.
     */
    private static final Pattern REGISTER_MATERIAL = Pattern
            .compile("RegisterMaterial\\( [\"]([^\"]+)[\"] \\)");
    private static final Pattern MATERIAL_LITERAL = Pattern.compile("^material\\(([A-Za-z0-9_]+)\\)$");

    private NativeSceneUi() {
    }

    /**
     * Images are closed before the map is cleared; dropping data also drops the merge flags stored
     * in it, so the next data() call reloads and re-merges both extra files.
     */
    static void reset() {
        textData = null;
        data = null;
        TIMELINES.clear();
        IMAGES.clear();
        pixels.values().forEach(image -> image.ifPresent(NativeImage::close));
        pixels.clear();
    }

    /**
     * Draws one text field only if the field has a style entry and the tablet widget has a node of
     * the same name with visible alpha; position comes from the animated layer and font size from
     * the style.
     */
    public static void tabletText(TabletCanvas canvas, String field, Component value, String sequence, float time, int width, int height) {
        if (textData == null) {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(
                    ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/tablet-text.json"))) {
                textData = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception failure) {
                // An empty style object makes every later field miss, so the method returns
                // quietly instead of retrying the read.
                textData = new JsonObject();
                LogUtils.getLogger().warn("Tablet text layout unavailable", failure);
            }
        }
        if (!textData.has(field)) {
            return;
        }
        JsonObject style = textData.getAsJsonObject(field);
        Layer layer = state("StreakActivationTablet", field, sequence, time, width, height);
        if (layer == null || layer.alpha() <= 0.0F) {
            return;
        }
        var box = layer.rect();
        // Font size grows with canvas width: width 1536 gives scale 2, so a fontSize of 20 draws
        // at 40.
        float scale = width / 768.0F;
        canvas.text(value, new TabletCanvas.Box(Math.round(box.x()), Math.round(box.y()),
                Math.round(box.w()), Math.round(box.h())), Math.round(style.get("fontSize").getAsFloat() * scale),
                0xFFB7D889, layer.alpha(), style.get("alignment").getAsString().equals("Center"));
    }

    /**
     * The merges run on every call but return at once after their flag is set.
     */
    private static JsonObject data() {
        if (data == null) {
            try (BufferedReader input = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/scene-ui.json"))
                    .openAsReader()) {
                data = JsonParser.parseReader(input).getAsJsonObject();
            } catch (Exception failure) {
                data = new JsonObject();
                LogUtils.getLogger().warn("Native scene UI data unavailable", failure);
            }
        }
        merge("cruisePhoneLoaded", "mw/cruise-phone-ui.json");
        merge("aircraftHudLoaded", "mw/aircraft-hud-ui.json");
        return data;
    }

    /**
     * The flag goes in before reading, so a missing or broken file is logged once and not retried.
     * Textures are checked before any entry is copied, so one missing texture drops the whole
     * file; a widget or image key that already exists is overwritten.
     */
    private static void merge(String flag, String resource) {
        if (!data.has(flag)) {
            data.addProperty(flag, true);
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(
                    ResourceLocation.fromNamespaceAndPath("zalvinex", resource))) {
                JsonObject extra = JsonParser.parseReader(reader).getAsJsonObject();
                // Every referenced texture must exist before anything is merged.
                for (var entry : extra.getAsJsonObject("images").entrySet()) {
                    ResourceLocation texture = ResourceLocation
                            .parse(entry.getValue().getAsJsonObject().get("texture").getAsString());
                    if (Minecraft.getInstance().getResourceManager().getResource(texture).isEmpty()) {
                        throw new IllegalStateException("Missing native UI image: " + texture);
                    }
                }
                // Both objects must be present in the extra file; a missing one throws and the
                // catch below only logs it.
                for (String field : java.util.List.of("widgets", "images")) {
                    if (!data.has(field)) {
                        data.add(field, new JsonObject());
                    }
                    for (var entry : extra.getAsJsonObject(field).entrySet()) {
                        data.getAsJsonObject(field).add(entry.getKey(), entry.getValue());
                    }
                }
                for (String field : java.util.List.of("sequenceLengths", "screenTargets")) {
                    if (extra.has(field)) {
                        // Two objects merge key by key, so new widgets join existing sequence
                        // lengths; if either side is not an object, the extra value replaces the
                        // old one.
                        if (data.has(field) && data.get(field).isJsonObject() && extra.get(field).isJsonObject()) {
                            for (var entry : extra.getAsJsonObject(field).entrySet()) {
                                data.getAsJsonObject(field).add(entry.getKey(), entry.getValue());
                            }
                        } else {
                            data.add(field, extra.get(field));
                        }
                    }
                }
            } catch (Exception failure) {
                LogUtils.getLogger().warn("Additional native UI unavailable: {}", resource, failure);
            }
        }
    }

    /**
     * Returns null when there is no widgets object or no widget of that name.
     */
    static JsonObject widget(String name) {
        JsonObject widgets = data().getAsJsonObject("widgets");
        return widgets == null ? null : widgets.getAsJsonObject(name);
    }

    /**
     * Rest layout: time zero and an empty sequence name, so a widget without such a sequence
     * yields the node's unanimated rectangle.
     */
    public static Rect bounds(String widget, String name, float width, float height) {
        JsonObject value = widget(widget);
        return value == null || !value.getAsJsonObject("nodes").has(name) ? null
                : layer(value, name, "", 0.0F, width, height).rect;
    }

    public static Layer state(String widget, String name, String sequence, float time, float width, float height) {
        JsonObject value = widget(widget);
        return value == null || !value.getAsJsonObject("nodes").has(name) ? null
                : layer(value, name, sequence, time, width, height);
    }

    /**
     * Lays a node out inside a parent rectangle: the parent's size stands in for the screen,
     * referenceWidth is used directly as the pixel-offset scale on both axes, and the result is
     * moved by the parent origin. Anchors 0,0,0,0 with offsets 10,-10,5,-5, a 200x100 parent at
     * 100,50 and factor 2 give 20,10,160,80, then 120,60,160,80.
     */
    static Layer childState(String widget, String name, String sequence, float time, Rect parent, float referenceWidth) {
        JsonObject value = widget(widget);
        if (value == null || !value.getAsJsonObject("nodes").has(name)) {
            return null;
        }
        Layer layer = layer(value, name, sequence, time, parent.w, parent.h, referenceWidth);
        Rect bounds = layer.rect;
        return new Layer(layer.image,
                new Rect(parent.x + bounds.x, parent.y + bounds.y, bounds.w, bounds.h), layer.alpha, layer.rotation, layer.scale, layer.sprite);
    }

    /**
     * Each widget maps to an array of objects; the first whose durations_ms holds the sequence
     * wins, otherwise the fallback is returned.
     */
    static float sequenceLength(String widget, String sequence, float fallback) {
        JsonObject lengths = data().getAsJsonObject("sequenceLengths");
        if (lengths == null || !lengths.has(widget)) {
            return fallback;
        }
        for (JsonElement value : lengths.getAsJsonArray(widget)) {
            JsonObject durations = value.getAsJsonObject().getAsJsonObject("durations_ms");
            if (durations != null && durations.has(sequence)) {
                return durations.get(sequence).getAsFloat();
            }
        }
        return fallback;
    }

    /**
     * Builds drawable layers in node order. Names containing Mask or Blackout are always skipped;
     * without nuke, keypad, marker, glow and the listed decoration nodes are skipped too. Only
     * layers with an image and alpha above 0.001 are returned.
     */
    public static List<Layer> layers(String name, String sequence, float milliseconds, float width, float height,
            boolean nuke) {
        JsonObject value = widget(name);
        if (value == null) {
            return List.of();
        }
        List<Layer> result = new ArrayList<>();
        for (var entry : value.getAsJsonObject("nodes").entrySet()) {
            String key = entry.getKey();
            entry.getValue().getAsJsonObject();
            if (key.contains("Mask") || key.contains("Blackout")) {
                continue;
            }
            if (!nuke && (key.contains("Keypad") || key.contains("Numpad") || key.contains("Marker")
                    || key.contains("Glow") || key.equals("NukeIcons") || key.equals("Arrows")
                    || key.equals("BoxesFill") || key.equals("BoxesOutline")
                    || key.equals("BackgroundFluff") || key.equals("ButtonOutline"))) {
                continue;
            }
            Layer layer = layer(value, key, sequence, milliseconds, width, height);
            if (layer.image != null && layer.alpha > 0.001F) {
                result.add(layer);
            }
        }
        return result;
    }

    /**
     * NaN means no uniform scale, so scale factors come from the widget's base size.
     */
    private static Layer layer(JsonObject widget, String field, String sequence, float time, float width,
            float height) {
        return layer(widget, field, sequence, time, width, height, Float.NaN);
    }

    /**
     * Anchor slots 0 to 3 are left, right, top and bottom fractions of the target size, with right
     * and bottom measured from the far edge; slots 4 to 7 are pixel offsets in base widget units.
     * Base alpha defaults to 1, rotation to 0 and scale to 0, since one is added to scale at the
     * end.
     */
    private static Layer layer(JsonObject widget, String field, String sequence, float time, float width,
            float height, float uniformScale) {
        JsonObject node = widget.getAsJsonObject("nodes").getAsJsonObject(field);
        JsonArray anchors = node.getAsJsonArray("anchors");
        float[] anchor = new float[8];
        for (int i = 0; i < 8; i++) {
            anchor[i] = anchors.get(i).getAsFloat();
        }
        float alpha = node.has("alpha") ? node.get("alpha").getAsFloat() : 1.0F;
        float angle = node.has("rotation") ? node.get("rotation").getAsFloat() : 0.0F;
        float scale = node.has("scale") ? node.get("scale").getAsFloat() : 0.0F;
        String image = node.has("image") && !node.get("image").isJsonNull() ? node.get("image").getAsString() : null;
        JsonObject selected = widget.getAsJsonObject("sequences").getAsJsonObject(sequence);
        JsonArray channels = selected == null ? null : selected.getAsJsonArray(field);
        // Visibility ignores the node itself; only Visibility steps can hide a layer.
        boolean visible = true;
        if (channels != null) {
            // Each property's steps run back to back: elapsed is the sum of earlier durations, and
            // numeric steps interpolate from the previous target, or the base value for the first
            // step. Alpha steps of 100 ms to 0 then 200 ms to 1 at time 200, linear, give 0 after
            // the first and 0.5 halfway through the second.
            for (Timeline timeline : TIMELINES.computeIfAbsent(channels, NativeSceneUi::compileTimelines)) {
                String property = timeline.property;
                float elapsed = 0.0F;
                float start = property.equals("Alpha") ? alpha
                        : property.equals("ZRotation") ? angle
                        : property.equals("Scale") ? scale
                        : anchor(property, anchor);
                for (Step step : timeline.steps) {
                    // A zero or negative duration counts as already complete, so such a step
                    // applies at once.
                    float t = step.duration <= 0.0F ? 1.0F : Mth.clamp((time - elapsed) / step.duration, 0.0F, 1.0F);
                    if (step.numeric) {
                        float value = Mth.lerp(ease(t, step.easing), start, step.target);
                        if (property.equals("Alpha")) {
                            alpha = value;
                        } else if (property.equals("ZRotation")) {
                            angle = value;
                        } else if (property.equals("Scale")) {
                            scale = value;
                        } else {
                            setAnchor(property, anchor, value);
                        }
                        // Unknown property names read 0 as their start and their values are
                        // dropped by setAnchor.
                        start = step.target;
                    } else if (t >= 1.0F) {
                        if (step.image != null) {
                            image = step.image;
                        }
                        if (step.visibility != Visibility.UNCHANGED) {
                            visible = step.visibility == Visibility.VISIBLE;
                        }
                    }
                    // Stops at the first step not yet finished, so later steps have no effect
                    // until time reaches them.
                    if (time < elapsed + step.duration) {
                        break;
                    }
                    elapsed += step.duration;
                }
            }
        }
        float baseWidth = widget.get("width").getAsFloat();
        float baseHeight = widget.get("height").getAsFloat();
        // Base 1920x1080 drawn at 1280x720 gives sx = sy = 0.667; other base heights scale each
        // axis separately.
        float sx = width / baseWidth;
        float sy = height / baseHeight;
        // 1080p layouts scale uniformly by height.
        if (widget.get("height").getAsInt() == 1080) {
            sx = sy;
        }
        if (Float.isFinite(uniformScale)) {
            sx = sy = uniformScale;
        }
        float left = width * anchor[0] + anchor[4] * sx;
        float right = width * (1.0F - anchor[1]) + anchor[5] * sx;
        float top = height * anchor[2] + anchor[6] * sy;
        float bottom = height * (1.0F - anchor[3]) + anchor[7] * sy;
        // For a node whose left and right edges sit at the same horizontal fraction, the position
        // moves by half of the unused width, weighted by that fraction. A 2560-wide target with a
        // 1920 base at scale 1 leaves 320 on each side: fraction 0 shifts by 320, 0.5 by nothing,
        // 1 by -320.
        if (!Float.isFinite(uniformScale) && widget.has("fixedPixelFieldsCentered")
                && widget.get("fixedPixelFieldsCentered").getAsBoolean()
                && Math.abs(anchor[0] + anchor[1] - 1.0F) < 0.0001F) {
            float shift = (width - baseWidth * sx) / 2.0F * (1.0F - 2.0F * anchor[0]);
            left += shift;
            right += shift;
        }
        return new Layer(image, new Rect(left, top, right - left, bottom - top),
                visible ? Mth.clamp(alpha, 0.0F, 1.0F) : 0.0F, angle, Math.max(0.01F, 1.0F + scale), node.has("sprite"));
    }

    /**
     * One track can hold several properties; its digit keys are sorted numerically so 10 follows
     * 9, steps are grouped per property in first-seen order, and each group becomes one immutable
     * timeline.
     */
    private static List<Timeline> compileTimelines(JsonArray channels) {
        List<Timeline> result = new ArrayList<>();
        for (JsonElement track : channels) {
            JsonObject raw = track.getAsJsonObject();
            List<String> keys = new ArrayList<>(raw.keySet());
            keys.removeIf(key -> !FRAME_KEY.matcher(key).matches());
            keys.sort(Comparator.comparingInt(Integer::parseInt));
            Map<String, List<Step>> byProperty = new LinkedHashMap<>();
            for (String key : keys) {
                JsonObject step = raw.getAsJsonObject(key);
                String property = step.getAsJsonObject("property").get("expression").getAsString();
                // Keeps only the text after the last dot; a name without a dot stays whole.
                property = property.substring(property.lastIndexOf('.') + 1);
                byProperty.computeIfAbsent(property, ignored -> new ArrayList<>()).add(compileStep(property, step));
            }
            byProperty.forEach((property, steps) -> result.add(new Timeline(property, List.copyOf(steps))));
        }
        return List.copyOf(result);
    }

    /**
     * A missing duration makes the step instant and a missing easing interpolates linearly. Image
     * and Material steps read a texture name, and if both patterns match the material(name) form
     * wins; Visibility steps read Hidden or Collapsed as hidden and Visible as visible, anything
     * else leaving visibility unchanged.
     */
    private static Step compileStep(String property, JsonObject step) {
        float duration = step.has("duration") ? step.get("duration").getAsFloat() : 0.0F;
        String easing = step.has("easing") ? step.getAsJsonObject("easing").get("expression").getAsString() : "";
        boolean numeric = step.has("numericValue") && step.get("numericValue").isJsonPrimitive();
        float target = numeric ? step.get("numericValue").getAsFloat() : 0.0F;
        String image = null;
        Visibility visibility = Visibility.UNCHANGED;
        if (!numeric && step.has("value") && step.get("value").isJsonObject()) {
            JsonObject value = step.getAsJsonObject("value");
            String expression = value.has("expression") ? value.get("expression").getAsString() : "";
            if (property.equals("Image") || property.equals("Material")) {
                Matcher match = REGISTER_MATERIAL.matcher(expression);
                if (match.find()) {
                    image = match.group(1);
                }
                Matcher literal = MATERIAL_LITERAL.matcher(expression);
                if (literal.matches()) {
                    image = literal.group(1);
                }
            } else if (property.equals("Visibility")) {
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
     * Maps a property name to its anchor slot; unknown names read as 0.
     */
    private static float anchor(String property, float[] anchor) {
        return switch (property) {
            case "Left_Anchor" -> anchor[0];
            case "Right_Anchor" -> anchor[1];
            case "Top_Anchor" -> anchor[2];
            case "Bottom_Anchor" -> anchor[3];
            case "Left" -> anchor[4];
            case "Right" -> anchor[5];
            case "Top" -> anchor[6];
            case "Bottom" -> anchor[7];
            default -> 0.0F;
        };
    }

    private static void setAnchor(String property, float[] anchor, float value) {
        switch (property) {
            case "Left_Anchor" -> anchor[0] = value;
            case "Right_Anchor" -> anchor[1] = value;
            case "Top_Anchor" -> anchor[2] = value;
            case "Bottom_Anchor" -> anchor[3] = value;
            case "Left" -> anchor[4] = value;
            case "Right" -> anchor[5] = value;
            case "Top" -> anchor[6] = value;
            case "Bottom" -> anchor[7] = value;
            default -> {
            }
        }
    }

    /**
     * Chosen by case-sensitive suffix, so inOutQuadratic is not caught by the outQuadratic test;
     * snap holds 0 until the step completes, then jumps to 1. For inOutQuadratic, t 0.25 gives
     * 0.125 and t 0.75 gives 0.875.
     */
    private static float ease(float t, String name) {
        if (name.endsWith("snap")) {
            return t >= 1.0F ? 1.0F : 0.0F;
        }
        if (name.endsWith("inQuadratic")) {
            return t * t;
        }
        if (name.endsWith("outQuadratic")) {
            return 1.0F - (1.0F - t) * (1.0F - t);
        }
        if (name.endsWith("inCubic")) {
            return t * t * t;
        }
        if (name.endsWith("outCubic")) {
            return 1.0F - (float) Math.pow(1.0F - t, 3.0);
        }
        if (name.endsWith("inOutQuadratic")) {
            return t < 0.5F ? 2.0F * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 2.0) / 2.0F;
        }
        return t;
    }

    /**
     * Missing names are cached as empty too, so a later merge adding that name only shows after
     * reset.
     */
    private static Optional<ImageAsset> image(String name) {
        return IMAGES.computeIfAbsent(name, key -> {
            JsonObject images = data().getAsJsonObject("images");
            if (images == null || !images.has(key)) {
                return Optional.empty();
            }
            JsonObject image = images.getAsJsonObject(key);
            return Optional.of(new ImageAsset(ResourceLocation.parse(image.get("texture").getAsString()),
                    image.get("width").getAsInt(), image.get("height").getAsInt()));
        });
    }

    static ResourceLocation texture(String name) {
        ImageAsset image = image(name).orElse(null);
        return image == null ? null : image.texture;
    }

    /**
     * Returns null for an unknown name or a failed read; the cache keeps ownership and reset
     * closes the image.
     */
    public static NativeImage pixels(String name) {
        return pixels.computeIfAbsent(name, image -> {
            ResourceLocation texture = texture(image);
            if (texture == null) {
                return Optional.empty();
            }
            try (InputStream input = Minecraft.getInstance().getResourceManager().open(texture)) {
                return Optional.of(NativeImage.read(input));
            } catch (Exception failure) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Does nothing for an unknown image, null or empty rectangle, or zero alpha; rectangle values
     * are rounded to whole pixels.
     */
    static void draw(GuiGraphics graphics, String image, Rect rect, float alpha) {
        ImageAsset asset = image(image).orElse(null);
        if (asset == null || rect == null || rect.w <= 0.0F || rect.h <= 0.0F || alpha <= 0.0F) {
            return;
        }
        // Inside a batch the outer guard restores the blend state.
        if (batchDepth > 0) {
            graphics.setColor(1.0F, 1.0F, 1.0F, Mth.clamp(alpha, 0.0F, 1.0F));
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.blit(asset.texture, Math.round(rect.x), Math.round(rect.y), Math.round(rect.w), Math.round(rect.h),
                    0.0F, 0.0F, asset.width, asset.height, asset.width, asset.height);
            // Resets to opaque white, not to the saved colour; the batch's guard restores the
            // original colour when it closes.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
        // Outside a batch every image flushes and saves and restores GL state around its own blit.
        try (BlendGuard guard = new BlendGuard(graphics, alpha)) {
            graphics.blit(asset.texture, Math.round(rect.x), Math.round(rect.y), Math.round(rect.w),
                    Math.round(rect.h), 0.0F, 0.0F, asset.width, asset.height, asset.width, asset.height);
        }
    }

    /**
     * Meant for try-with-resources around many draws: only the outermost batch saves and restores
     * state, and nested ones just adjust the depth count.
     */
    static Batch batch(GuiGraphics graphics) {
        return new Batch(graphics);
    }

    static final class Batch implements AutoCloseable {
        private final BlendGuard guard;
        private Batch(GuiGraphics graphics) {
            this.guard = batchDepth == 0 ? new BlendGuard(graphics, 1.0F) : null;
            batchDepth++;
        }
        @Override
        public void close() {
            batchDepth--;
            if (guard != null) {
                guard.close();
            }
        }
    }

    /**
     * Without scale or rotation the rectangle is drawn directly; otherwise the pose moves to the
     * rectangle centre, rotates by degrees about Z, scales, and draws a rectangle centred on the
     * origin, so both turn about the centre.
     */
    static void drawLayer(GuiGraphics graphics, Layer layer) {
        Rect rect = layer.rect();
        if (layer.scale() == 1.0F && layer.rotation() == 0.0F) {
            draw(graphics, layer.image(), rect, layer.alpha());
            return;
        }
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(rect.x() + rect.w() / 2.0F, rect.y() + rect.h() / 2.0F, 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(layer.rotation()));
            graphics.pose().scale(layer.scale(), layer.scale(), 1.0F);
            draw(graphics, layer.image(), new Rect(-rect.w() / 2.0F, -rect.h() / 2.0F, rect.w(), rect.h()),
                    layer.alpha());
        } finally {
            // Popping in finally keeps the pose stack balanced even if a draw throws.
            graphics.pose().popPose();
        }
    }

    // Saves the GL blend state and shader colour, and restores them on close.
    private static final class BlendGuard implements AutoCloseable {
        private final GuiGraphics gui;
        private final boolean enabled;
        /**
         * Blend factors are saved separately for colour and alpha so blendFuncSeparate can restore
         * both exactly.
         */
        private final int sr;
        private final int dr;
        private final int sa;
        private final int da;
        private final float[] color;
        BlendGuard(GuiGraphics graphics, float alpha) {
            gui = graphics;
            // Flushing first lets geometry already queued render with the state in force before
            // this guard.
            graphics.flush();
            enabled = GL11.glIsEnabled(GL11.GL_BLEND);
            sr = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dr = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            sa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            da = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            // The clone is a snapshot that later setColor calls cannot change.
            color = RenderSystem.getShaderColor().clone();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.setColor(1.0F, 1.0F, 1.0F, Mth.clamp(alpha, 0.0F, 1.0F));
        }
        @Override
        public void close() {
            // Flushing before restoring makes geometry queued under the guard render with its
            // alpha and blend function.
            gui.flush();
            gui.setColor(color[0], color[1], color[2], color[3]);
            RenderSystem.blendFuncSeparate(sr, dr, sa, da);
            if (enabled) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
        }
    }
}
