/*
 * Registers a client geometry loader named zalvinex:terminal_obj that parses an OBJ file and its
 * MTL material library when the model JSON is read. Parsing produces ModelData holding Parts (one
 * per OBJ object), Faces and Corners. The Face and Part constructors correct the winding and the
 * normal direction as each record is built. At bake time addQuads emits one unculled quad per
 * face, keeping only the objects that belong to the requested part (full, lower or upper), so a
 * two-block-tall model can be baked separately for each block.
 */
package net.zalvinex.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.math.Transformation;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.IModelBuilder;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.SimpleUnbakedGeometry;
import net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HeadquartersTerminalObjModel extends SimpleUnbakedGeometry<HeadquartersTerminalObjModel> {
    private final ModelData model;
    /**
     * Holds one of full, lower or upper, as checked in read; it decides which parts addQuads bakes
     * and whether they are shifted down.
     */
    private final String section;

    private HeadquartersTerminalObjModel(ModelData model, String section) {
        this.model = model;
        this.section = section;
    }

    @SubscribeEvent
    public static void registerLoader(ModelEvent.RegisterGeometryLoaders event) {
        // The loader ignores the deserialization context and loads the OBJ synchronously through
        // the client's resource manager.
        IGeometryLoader<HeadquartersTerminalObjModel> loader = (json, context) -> read(json);
        event.register(ResourceLocation.fromNamespaceAndPath("zalvinex", "terminal_obj"), loader);
    }

    private static HeadquartersTerminalObjModel read(JsonObject json) {
        // Part defaults to full; any value other than the three listed makes the model JSON fail.
        String section = GsonHelper.getAsString(json, "part", "full");
        if (!List.of("full", "lower", "upper").contains(section)) {
            throw new JsonParseException("Unknown terminal model part: " + section);
        }
        ResourceLocation location = ResourceLocation.parse(GsonHelper.getAsString(json, "model"));
        try {
            return new HeadquartersTerminalObjModel(
                    load(Minecraft.getInstance().getResourceManager(), location),
                    section
            );
        } catch (IOException | IllegalArgumentException exception) {
            // NumberFormatException from a malformed number is an IllegalArgumentException, so bad
            // numeric fields are reported here too.
            throw new JsonParseException("Cannot read terminal OBJ: " + location, exception);
        }
    }

    private static ModelData load(ResourceManager resources, ResourceLocation location) throws IOException {
        List<Vector3f> positions = new ArrayList<>();
        List<Vector2f> coordinates = new ArrayList<>();
        List<Vector3f> normals = new ArrayList<>();
        List<Part> parts = new ArrayList<>();
        List<Face> faces = new ArrayList<>();
        Map<String, Material> materials = new LinkedHashMap<>();
        String material = "";

        try (BufferedReader reader = resources.openAsReader(location)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line strips to an empty string and splits to a single empty token, so it
                // falls through to the default branch, as do comment lines and unsupported
                // keywords.
                String[] values = line.strip().split("\\s+");
                switch (values[0]) {
                    case "v" -> positions.add(vector(values));
                    case "vt" -> coordinates.add(new Vector2f(Float.parseFloat(values[1]), Float.parseFloat(values[2])));
                    case "vn" -> normals.add(vector(values));
                    // The library path is resolved next to the OBJ file; putAll lets a later
                    // library replace a material of the same name.
                    case "mtllib" -> materials.putAll(materials(resources, relative(location, values[1])));
                    case "usemtl" -> material = values[1];
                    // A new object closes the faces collected so far into a Part; faces before the
                    // first o form their own part, and an object with no faces adds nothing.
                    case "o" -> {
                        if (!faces.isEmpty()) {
                            parts.add(new Part(List.copyOf(faces)));
                            faces.clear();
                        }
                    }
                    case "f" -> {
                        // The tokens include the leading f, so four or five tokens means three or
                        // four corners.
                        if (values.length < 4 || values.length > 5) {
                            throw new IOException("Terminal faces must have three or four corners.");
                        }
                        // The material is looked up when the face is read, so mtllib and usemtl
                        // must both come before the face that uses them.
                        Material texture = materials.get(material);
                        if (texture == null) {
                            throw new IOException("Missing terminal material: " + material);
                        }
                        List<Corner> corners = new ArrayList<>();
                        for (int i = 1; i < values.length; i++) {
                            // Limit -1 keeps empty fields, so 1//3 splits to three items with an
                            // empty UV and is rejected; every corner needs position, UV and normal
                            // indices.
                            String[] indices = values[i].split("/", -1);
                            if (indices.length != 3 || indices[1].isEmpty() || indices[2].isEmpty()) {
                                throw new IOException("Terminal faces need original UV coordinates and normals.");
                            }
                            corners.add(
                                    new Corner(
                                            positions.get(index(indices[0], positions.size())),
                                            coordinates.get(index(indices[1], coordinates.size())),
                                            normals.get(index(indices[2], normals.size()))
                                    )
                            );
                        }
                        // The Face constructor may reverse the corner order here to match the
                        // normal.
                        faces.add(new Face(texture, corners));
                    }
                    default -> {
                    }
                }
            }
        }
        // Flushes the final object, which no later o line closes.
        if (!faces.isEmpty()) {
            parts.add(new Part(List.copyOf(faces)));
        }
        if (parts.isEmpty()) {
            throw new IOException("The terminal OBJ has no faces.");
        }
        return new ModelData(List.copyOf(parts));
    }

    private static Map<String, Material> materials(ResourceManager resources, ResourceLocation location) throws IOException {
        Map<String, Material> result = new LinkedHashMap<>();
        String name = "";
        try (BufferedReader reader = resources.openAsReader(location)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A split limit of 2 keeps any spaces inside a material name or filename as part
                // of the second token.
                String[] values = line.strip().split("\\s+", 2);
                if (values[0].equals("newmtl")) {
                    name = values[1];
                } else if (values[0].equals("map_Kd")) {
                    String filename = values[1];
                    // Only a bare .png filename is accepted; the texture must sit in the fixed
                    // block/headquarters_terminal folder.
                    if (!filename.endsWith(".png") || filename.contains("/") || filename.contains("\\")) {
                        throw new IOException("Unsupported terminal texture filename: " + filename);
                    }
                    // For example, screen.png with the MTL in namespace zalvinex becomes sprite
                    // zalvinex:block/headquarters_terminal/screen, and its file is checked at
                    // textures/block/headquarters_terminal/screen.png.
                    String path = "block/headquarters_terminal/" + filename.substring(0, filename.length() - 4);
                    ResourceLocation texture = location.withPath(path);
                    // Checking existence makes a missing texture fail the load instead of baking
                    // with a missing-texture sprite.
                    if (resources.getResource(texture.withPath("textures/" + path + ".png")).isEmpty()) {
                        throw new IOException("Missing original terminal texture: " + filename);
                    }
                    result.put(name, new Material(TextureAtlas.LOCATION_BLOCKS, texture));
                }
            }
        }
        return result;
    }

    private static ResourceLocation relative(ResourceLocation model, String filename) {
        // For example, models/block/terminal.obj gives directory models/block/; a path without a
        // slash gives lastIndexOf -1 plus 1, which is 0, so the directory is empty.
        String directory = model.getPath().substring(0, model.getPath().lastIndexOf('/') + 1);
        return model.withPath(directory + filename);
    }

    private static Vector3f vector(String[] values) {
        return new Vector3f(Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3]));
    }

    private static int index(String value, int size) throws IOException {
        int index = Integer.parseInt(value);
        // OBJ indices are 1-based, and negative ones count back from the end: with size 10, 1 maps
        // to 0 and -1 maps to 9, while 0 maps to 10 and is rejected below.
        index = index > 0 ? index - 1 : size + index;
        if (index < 0 || index >= size) {
            throw new IOException("Terminal OBJ index outside the source array: " + value);
        }
        return index;
    }

    @Override
    protected void addQuads(
            IGeometryBakingContext context,
            IModelBuilder<?> builder,
            ModelBaker baker,
            Function<Material, TextureAtlasSprite> sprites,
            ModelState state
    ) {
        // Combines the model state with the root transform; blockCenterToCorner adapts it so
        // rotations turn about the block center rather than the coordinate origin.
        Transformation transform = UnbakedGeometryHelper.composeRootTransformIntoModelState(state, context.getRootTransform())
                .getRotation()
                .blockCenterToCorner();
        // Upper-part geometry lies between y 1 and 2, so it is moved down one block to fill its
        // own block space.
        float verticalOffset = section.equals("upper") ? -1.0f : 0.0f;
        for (Part part : model.parts) {
            if (!selected(part)) {
                continue;
            }
            for (Face face : part.faces) {
                TextureAtlasSprite texture = sprites.apply(face.material);
                QuadBakingVertexConsumer quad = new QuadBakingVertexConsumer();
                quad.setSprite(texture);
                // -1 disables tinting, and the colour set below is opaque white, so the texture
                // shows unchanged.
                quad.setTintIndex(-1);
                quad.setShade(true);
                // The average UV of the corners is the point toward which each corner's UV is
                // pulled below.
                var center = new org.joml.Vector2f();
                for (Corner corner : face.corners) {
                    center.add(corner.uv);
                }
                center.div(face.corners.size());
                float shrink = texture.uvShrinkRatio();
                // Triangles repeat their last corner to fill the fourth vertex of the quad.
                for (int i = 0; i < 4; i++) {
                    // For a triangle, i equal to 3 gives min(3, 2), which is 2, so corner 2 is
                    // reused.
                    Corner corner = face.corners.get(Math.min(i, face.corners.size() - 1));
                    Vector4f position = new Vector4f(
                            corner.position.x + 0.5f,
                            corner.position.y + verticalOffset,
                            corner.position.z + 0.5f,
                            1.0f
                    );
                    // The normal is copied so that transforming it does not alter the stored
                    // Corner, which later bakes reuse.
                    Vector3f normal = new Vector3f(corner.normal);
                    transform.transformPosition(position);
                    transform.transformNormal(normal);

                    quad.addVertex(position.x, position.y, position.z);
                    quad.setColor(255, 255, 255, 255);
                    // Pull UVs slightly toward the face center to avoid sampling neighbouring atlas sprites.
                    float u = corner.uv.x + (center.x - corner.uv.x) * shrink;
                    float v = corner.uv.y + (center.y - corner.uv.y) * shrink;
                    // 1 - v converts OBJ UVs, whose V runs bottom-up, to sprite coordinates, whose
                    // V runs top-down.
                    quad.setUv(texture.getU(u), texture.getV(1.0f - v));
                    quad.setLight(0);
                    quad.setNormal(normal.x, normal.y, normal.z);

                    if (i == 0) {
                        // The quad's facing comes from the first corner's transformed normal and
                        // drives directional shading.
                        quad.setDirection(Direction.getNearest(normal.x, normal.y, normal.z));
                    }
                }
                // Unculled faces are drawn whatever the neighbouring blocks are.
                builder.addUnculledFace(quad.bakeQuad());
            }
        }
    }

    // Each OBJ object must lie entirely in the lower or the upper block.
    private boolean selected(Part part) {
        // The full section takes every part without checking bounds.
        if (section.equals("full")) {
            return true;
        }
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (Face face : part.faces) {
            for (Corner corner : face.corners) {
                min = Math.min(min, corner.position.y);
                max = Math.max(max, corner.position.y);
            }
        }
        // Touching y 1 is allowed: a part with min 1 and max 2 is upper, and one with min 0 and
        // max 1 is lower; only a part strictly spanning 1 fails.
        if (min < 1.0f && max > 1.0f) {
            throw new JsonParseException("A terminal object crosses the block boundary; original faces cannot be cut.");
        }
        // Upper keeps parts whose lowest corner is at or above 1; lower keeps the rest.
        return section.equals("upper") == (min >= 1.0f);
    }

    private record ModelData(List<Part> parts) {
    }

    private record Part(List<Face> faces) {
        /**
         * The interior point is the center of the axis-aligned bounding box around all of the
         * part's corners, and each face is rebuilt so its normals point away from it.
         */
        private Part {
            Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (Face face : faces) {
                for (Corner corner : face.corners) {
                    min.min(corner.position);
                    max.max(corner.position);
                }
            }
            Vector3f interior = min.add(max).mul(0.5f);
            faces = faces.stream().map(face -> face.outwardFrom(interior)).toList();
        }
    }

    private record Face(Material material, List<Corner> corners) {
        private Face {
            // The cross product of the first two edges gives the winding direction; corners are
            // reversed when it points against the first normal, so front faces wind
            // counter-clockwise around it. At least three corners are needed, which load
            // guarantees.
            Vector3f first = corners.getFirst().position;
            Vector3f edge = new Vector3f(corners.get(1).position).sub(first);
            Vector3f next = new Vector3f(corners.get(2).position).sub(first);
            if (edge.cross(next).dot(corners.getFirst().normal) < 0.0f) {
                corners = corners.reversed();
            }
            // The copy leaves the stored corner list immutable.
            corners = List.copyOf(corners);
        }

        private Face outwardFrom(Vector3f interior) {
            Vector3f center = new Vector3f();
            for (Corner corner : corners) {
                center.add(corner.position);
            }
            center.div(corners.size());
            // A non-negative dot product means the normal already points from the interior toward
            // the face center, so the face is kept.
            if (center.sub(interior).dot(corners.getFirst().normal) >= 0.0f) {
                return this;
            }

            List<Corner> corrected = corners.stream()
                    .map(corner -> new Corner(corner.position, corner.uv, new Vector3f(corner.normal).negate()))
                    .toList();
            // The new Face reruns the winding check, and because the normals are now negated, it
            // also reverses the corners so the winding matches.
            return new Face(material, corrected);
        }
    }

    /**
     * Vectors are shared rather than copied, so code that transforms them works on copies, as
     * addQuads does for the normal.
     */
    private record Corner(Vector3f position, Vector2f uv, Vector3f normal) {
    }
}
