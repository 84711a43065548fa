/*
 * Loads a skinned mesh from a named game resource, keeps it in a static per-name cache, and draws
 * it each frame through Minecraft's vertex buffers. The constructor reads the skeleton, computes
 * bind and inverse-bind matrices, then builds each Mesh with its raw vertex data and two converted
 * copies: the world pass, offset by the origin, and the scene pass. Each render call first updates
 * per-bone skin matrices from the supplied global bone matrices, bumping a revision counter
 * whenever any of them changes. For each mesh it then picks the triangle subset for the pass,
 * skins the mesh if a bone it depends on is posed, transforms the vertices into the mesh's shared
 * posed array, and emits them. Later surface calls read that same posed array, so they reflect
 * whichever render ran last.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.zalvinex.render.tablet.TabletDisplayMaterial;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ImportedCastModel {
    /**
     * Keyed by model name. A missing or unreadable model is stored as an empty Optional, so it is
     * not retried until clearCache runs.
     */
    private static final Map<String, Optional<ImportedCastModel>> CACHE = new HashMap<>();
    /**
     * One translucent type shared by every glass mesh in the cockpit passes, whatever texture that
     * mesh declares.
     */
    private static final RenderType COCKPIT_GLASS = RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath(
            "zalvinex", "textures/entity/thermal_white.png"));

    /**
     * WORLD is the only pass that uses origin-offset vertices. ARMS and LEFT_ARM select filtered
     * triangles, and the two cockpit passes choose which glass meshes are shown.
     */
    private enum RenderPass { WORLD, SCENE, ARMS, LEFT_ARM, COCKPIT, DAMAGED_COCKPIT }

    /**
     * faces is the triangle index list as read, quads is the index order that renderInternal
     * emits, and vertices lists each referenced vertex once, so per-vertex work is done a single
     * time.
     */
    private record Geometry(int[] faces, int[] quads, int[] vertices) {
        Geometry(int[] faces) {
            this(faces, ImportedQuadIndices.pack(faces), uniqueVertices(faces));
        }

        private static int[] uniqueVertices(int[] faces) {
            // A BitSet streams its set bits in ascending order without repeats, so faces {2,0,2,5}
            // give {0,2,5}.
            BitSet used = new BitSet();
            for (int vertex : faces) used.set(vertex);
            return used.stream().toArray();
        }
    }

    public record Bone(String name, int parent, Vector3f localPosition, Quaternionf localRotation, Vector3f scale,
            Vector3f worldPosition, Quaternionf worldRotation) {
        /**
         * Builds T·R·S, so a point is scaled first, then rotated, then translated.
         */
        public Matrix4f localMatrix() {
            return new Matrix4f().translation(localPosition).rotate(localRotation).scale(scale);
        }

        /**
         * Built from the bind-pose world transform. The constructor inverts it for skinning.
         */
        public Matrix4f worldMatrix() {
            return new Matrix4f().translation(worldPosition).rotate(worldRotation).scale(scale);
        }
    }
    private final List<Bone> bones;
    private final Mesh[] meshes;
    private final float unitScale;
    private final boolean tabletAxis;
    private final Vector3f origin;
    private final Vector3f boundsMin = new Vector3f(Float.POSITIVE_INFINITY);
    private final Vector3f boundsMax = new Vector3f(Float.NEGATIVE_INFINITY);
    /**
     * Bind-pose world matrix of each bone, which is also the reference for telling whether a bone
     * is posed.
     */
    private final Matrix4f[] bindWorld;
    private final Matrix4f[] inverseBind;
    /**
     * Current global matrix times inverse bind, which carries a bind-pose vertex to its posed
     * place. It starts as identity.
     */
    private final Matrix4f[] skin;
    /**
     * Last global matrix seen for each posed bone, so an unchanged pose skips recomputation.
     */
    private final Matrix4f[] lastGlobal;
    /** Inverse-transpose linear matrices keep skinned normals stable under non-uniform bone basis scales. */
    private final Matrix3f[] skinNormals;
    /**
     * True while a bone's supplied matrix differs from its bind matrix.
     */
    private final boolean[] changedBones;
    /**
     * Bumped on every skin change and used by Mesh.deform as its cache key.
     */
    private long poseRevision;
    /**
     * Scratch vectors reused for each vertex in transform, shared across all meshes.
     */
    private final Vector3f positionScratch = new Vector3f();
    private final Vector3f normalScratch = new Vector3f();

    private ImportedCastModel(DataInputStream in) throws IOException {
        // Both the header constant and version 1 must match exactly, or loading stops before
        // anything is allocated.
        if (in.readInt() != 0x4D574D33 || in.readInt() != 1) throw new IOException("Unsupported imported mesh format");
        int boneCount = count(in, 4096);
        List<Bone> loadedBones = new ArrayList<>();
        // Java evaluates arguments left to right, so the stream order is name, parent, local
        // position, local rotation, scale, world position, world rotation.
        for (int i = 0; i < boneCount; i++) loadedBones.add(new Bone(string(in), in.readInt(), vector(in), quaternion(in), vector(in), vector(in), quaternion(in)));
        this.bones = List.copyOf(loadedBones);
        bindWorld = new Matrix4f[boneCount]; inverseBind = new Matrix4f[boneCount]; skin = new Matrix4f[boneCount]; lastGlobal = new Matrix4f[boneCount]; skinNormals = new Matrix3f[boneCount]; changedBones = new boolean[boneCount];
        // A new Matrix4f is identity, so skin matrices leave vertices unchanged until a bone is
        // posed.
        for (int i = 0; i < boneCount; i++) { bindWorld[i] = bones.get(i).worldMatrix(); inverseBind[i] = new Matrix4f(bindWorld[i]).invert(); skin[i] = new Matrix4f(); lastGlobal[i] = new Matrix4f(); skinNormals[i] = new Matrix3f(); }
        // unitScale, tabletAxis and origin must be read before any Mesh, because the Mesh
        // constructor calls convert, which uses them.
        unitScale = in.readFloat();
        tabletAxis = in.readUnsignedByte() != 0;
        origin = vector(in);
        meshes = new Mesh[count(in, 512)];
        // Mesh is an inner class: its constructor reads bones and widens the shared bounds.
        for (int i = 0; i < meshes.length; i++) meshes[i] = new Mesh(in);
    }

    /**
     * Returns null when the resource is absent or fails to parse. Either outcome is cached.
     */
    public static ImportedCastModel get(String name) {
        return CACHE.computeIfAbsent(name, key -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/models/" + key + ".mesh.gz");
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
            if (resource.isEmpty()) return Optional.empty();
            // try-with-resources closes both streams even when parsing throws.
            try (InputStream raw = resource.get().open(); DataInputStream in = ImportedMeshInput.open(raw)) {
                return Optional.of(new ImportedCastModel(in));
            } catch (IOException | RuntimeException error) {
                LogUtils.getLogger().error("Failed to load original mesh {}", key, error);
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Empties the cache so each model is reloaded on its next get.
     */
    public static void clearCache() { CACHE.clear(); }

    /**
     * The list is unmodifiable, but each Bone's vectors and quaternions are the same mutable
     * instances the model uses.
     */
    public List<Bone> bindBones() { return bones; }

    public record SurfaceVertex(float x, float y, float z, float u, float v) { }

    /** Returns the last posed triangles of a small mesh with the given material. */
    public List<SurfaceVertex> surface(String materialName) {
        // Uses only the first mesh whose material matches and that has at most 16 vertices. It
        // reads posed, which holds zeros before any render and otherwise the last pass's result.
        // There is one entry per face index, so a quad stored as 6 indices yields 6 entries.
        for (Mesh mesh : meshes) {
            if (mesh.materialName.equals(materialName) && mesh.count <= 16) {
                List<SurfaceVertex> vertices = new ArrayList<>();
                for (int source : mesh.full.faces) {
                    // posed has a stride of 6 (position, normal) and source a stride of 8
                    // (position, normal, UV).
                    int start = source * 6;
                    int sourceStart = source * 8;
                    vertices.add(new SurfaceVertex(mesh.posed[start], mesh.posed[start + 1], mesh.posed[start + 2], mesh.source[sourceStart + 6], mesh.source[sourceStart + 7]));
                }
                return vertices;
            }
        }
        return List.of();
    }

    /** Returns the lower corner of the model-space mesh bounds. */
    public Vector3f boundsMin() { return new Vector3f(boundsMin); }
    /** Returns the upper corner of the model-space mesh bounds. */
    public Vector3f boundsMax() { return new Vector3f(boundsMax); }
    /** Exposes the origin subtracted from world-pass vertices. */
    public Vector3f sourceOrigin() { return new Vector3f(origin); }
    /** Exposes the unit factor applied during conversion. */
    public float sourceUnitScale() { return unitScale; }

    /**
     * World pass with no texture overrides.
     */
    public void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.WORLD, Map.of(), null);
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            Map<String, Matrix4f> sourceGlobalBones, Map<String, ResourceLocation> materialTextures) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.WORLD, materialTextures, null);
    }

    /** Renders in scene space, without the origin offset. */
    public void renderScene(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.SCENE, Map.of(), null);
    }

    public void renderScene(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            Map<String, Matrix4f> sourceGlobalBones, Map<String, ResourceLocation> materialTextures) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.SCENE, materialTextures, null);
    }

    /** Cockpit pass: glass meshes are drawn with the shared translucent glass type. */
    public void renderCockpit(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones,
            Map<String, ResourceLocation> materialTextures, GunshipCabinLighting.Profile cabinLighting) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.COCKPIT, materialTextures, cabinLighting);
    }

    /** Cockpit pass that shows the damaged-glass panels in place of the clear glass. */
    public void renderDamagedCockpit(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            Map<String, Matrix4f> sourceGlobalBones, Map<String, ResourceLocation> materialTextures,
            GunshipCabinLighting.Profile cabinLighting) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.DAMAGED_COCKPIT, materialTextures, cabinLighting);
    }

    /** Draws the arm geometry without finger triangles, optionally only the left arm. */
    public void renderFirstPersonArms(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones,
            boolean leftHandOnly) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, leftHandOnly ? RenderPass.LEFT_ARM : RenderPass.ARMS, Map.of(), null);
    }

    public void renderCabin(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones,
            GunshipCabinLighting.Profile cabinLighting) {
        renderInternal(pose, buffers, light, overlay, sourceGlobalBones, RenderPass.SCENE, Map.of(), cabinLighting);
    }

    private void renderInternal(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Map<String, Matrix4f> sourceGlobalBones,
            RenderPass pass, Map<String, ResourceLocation> materialTextures, GunshipCabinLighting.Profile cabinLighting) {
        // Every pass except WORLD draws from scene-space vertices, without the origin offset.
        boolean sceneBuffer = pass != RenderPass.WORLD;
        boolean cockpit = pass == RenderPass.COCKPIT || pass == RenderPass.DAMAGED_COCKPIT;
        boolean damagedExteriorGlass = pass == RenderPass.DAMAGED_COCKPIT;
        // A null or empty map leaves the skin state from earlier calls as it is, and meshes draw
        // their precomputed bind vertices.
        boolean hasPose = sourceGlobalBones != null && !sourceGlobalBones.isEmpty();
        if (hasPose) {
            for (int bone = 0; bone < bones.size(); bone++) {
                Matrix4f global = sourceGlobalBones.get(bones.get(bone).name());
                // A bone missing from the map, or exactly equal to its bind matrix (element-wise
                // equals), counts as not posed.
                boolean animated = global != null && !global.equals(bindWorld[bone]);
                if (animated) {
                    // Recomputes only when a bone has just become posed or its matrix moved. A
                    // steady pose neither changes skin nor bumps the revision.
                    if (!changedBones[bone] || !global.equals(lastGlobal[bone])) {
                        poseRevision += 1L;
                        lastGlobal[bone].set(global); skin[bone].set(global).mul(inverseBind[bone]);
                        // Matrix3f.set takes the upper-left 3×3, dropping the translation.
                        skinNormals[bone].set(skin[bone]);
                        // A near-singular matrix, such as a bone scaled to zero, falls back to
                        // identity instead of being inverted.
                        if (Math.abs(skinNormals[bone].determinant()) < 1.0e-10F) skinNormals[bone].identity();
                        else skinNormals[bone].invert().transpose();
                    }
                }
                else if (changedBones[bone]) {
                    skin[bone].identity(); skinNormals[bone].identity(); poseRevision += 1L;
                }
                changedBones[bone] = animated;
            }
        }
        PoseStack.Pose last = pose.last();
        // The presence of the key alone switches on tablet compositing, even if its value is null.
        boolean compositeTablet = materialTextures != null && materialTextures.containsKey("m/offhand_vm_tablet_image_ui");
        for (Mesh mesh : meshes) {
            // With a live tablet image, the static screen mesh is not drawn.
            if (compositeTablet && mesh.materialName.equals("m/offhand_2h_tablet_screen_v0")) continue;
            // In both cockpit passes, hiddenInCockpit meshes are always skipped. Damaged glass
            // appears only in DAMAGED_COCKPIT, where clear glass is skipped instead; a
            // "x_glass_dmg" material has both flags and shows only there.
            if (cockpit && (mesh.hiddenInCockpit || (mesh.damagedGlass && !damagedExteriorGlass)
                    || (damagedExteriorGlass && mesh.glass && !mesh.damagedGlass))) continue;
            Geometry geometry = mesh.geometry(pass);
            // For example, LEFT_ARM on a mesh that has no left-arm triangles.
            if (geometry.quads.length == 0) continue;
            // Deforms only when a bone with positive weight in this mesh is currently posed;
            // otherwise the precomputed bind vertices for the pass are used.
            boolean changedInfluence = hasPose && mesh.hasChangedInfluence(changedBones);
            float[] workVertices = sceneBuffer ? mesh.sceneVertices : mesh.vertices;
            if (changedInfluence) workVertices = mesh.deform(skin, skinNormals, sceneBuffer, poseRevision);
            // Precomputed vertices carry raw source normals, so they are renormalized only when a
            // pose exists but this mesh was not deformed. deform already normalizes its own
            // output.
            mesh.transform(last, workVertices, geometry.vertices, hasPose && !changedInfluence);

            ResourceLocation liveMaterial = materialTextures == null ? null : materialTextures.get(mesh.materialName);
            boolean hologramGlass = cockpit && mesh.glass;
            // The tablet image mesh also needs its texture present in the map.
            boolean liveTabletScreen = compositeTablet && mesh.materialName.equals("m/offhand_vm_tablet_image_ui") && liveMaterial != null;
            if (liveTabletScreen) {
                // The live tablet image is drawn full-bright with its own display material.
                VertexConsumer consumer = buffers.getBuffer(TabletDisplayMaterial.type(liveMaterial));
                // The display vertex carries no overlay or normal and is always full-bright.
                for (int vertex : geometry.quads) mesh.lcdVertex(consumer, vertex);
                continue;
            }
            // Glass in a cockpit pass uses COCKPIT_GLASS. With no override texture the mesh's own
            // type is used; otherwise the override keeps the mesh's translucency.
            RenderType type = hologramGlass ? COCKPIT_GLASS : liveMaterial == null ? mesh.type
                    : mesh.translucent ? RenderType.entityTranslucent(liveMaterial)
                    : RenderType.entityCutoutNoCull(liveMaterial);
            VertexConsumer consumer = buffers.getBuffer(type);
            // Emissive meshes ignore the incoming light and, below, the cabin lamp levels.
            int meshLight = mesh.emissive ? LightTexture.FULL_BRIGHT : light;
            int[] colors = hologramGlass ? mesh.glassColors : mesh.colors;
            // Panel UVs exist only for HUD-panel materials, and are used only when a cockpit pass
            // supplies an override texture.
            boolean fitPanel = cockpit && liveMaterial != null && mesh.panelUvs != null;
            byte[] cabinLevels = cabinLighting == null || mesh.emissive ? null : mesh.cabinLights(cabinLighting);
            for (int vertex : geometry.quads) mesh.vertex(consumer, vertex,
                    localLight(meshLight, cabinLevels, vertex, cabinLighting), overlay, colors, fitPanel);
        }
    }

    /** Applies the per-vertex cabin lamp level when one was computed. */
    private static int localLight(int baseLight, byte[] levels, int vertex, GunshipCabinLighting.Profile lighting) {
        // A null level array means the base light is passed through unchanged.
        return levels == null ? baseLight : lighting.light(baseLight, levels[vertex]);
    }

    /**
     * Subtracts the origin in the world pass only, then reorders axes and applies unitScale;
     * normals are reordered but never scaled. With unitScale 2 and a zero origin, point (1,2,3)
     * becomes (-4,6,-2) by default and (4,2,-6) in the tablet-axis world pass.
     */
    private void convert(float x, float y, float z, float nx, float ny, float nz, boolean sceneBuffer, float[] target, int offset) {
        if (!sceneBuffer) { x -= origin.x; y -= origin.y; z -= origin.z; }
        // Tablet-axis models use a different axis order in the world pass.
        target[offset] = (tabletAxis && !sceneBuffer ? y : -y) * unitScale;
        if (tabletAxis && !sceneBuffer) {
            target[offset + 1] = x * unitScale; target[offset + 2] = -z * unitScale;
            target[offset + 3] = ny; target[offset + 4] = nx; target[offset + 5] = -nz;
        } else {
            target[offset + 1] = z * unitScale; target[offset + 2] = -x * unitScale;
            target[offset + 3] = -ny; target[offset + 4] = nz; target[offset + 5] = -nx;
        }
    }

    /**
     * Holds the per-vertex arrays of one material group. Arrays are indexed by vertex with strides
     * of 8 (source), 6 (converted and posed) or influences (joints and weights).
     */
    private final class Mesh { // one material group of the imported model
        final int count;
        final int influences;
        final String materialName;
        /**
         * vertices and sceneVertices are the bind-pose data converted once for each pass. posed is
         * rewritten by every transform call.
         */
        final float[] source, vertices, sceneVertices, posed, weights, panelUvs;
        final int[] joints;
        final int[] colors;
        final int[] glassColors;
        /**
         * Distinct bones that carry a positive normalized weight in any vertex.
         */
        final int[] influencedBones;
        final Geometry full;
        final Geometry fingerless;
        final Geometry leftFingerless;
        private float[] deformed;
        /**
         * Starts below any revision the model produces (it starts at 0 and only increases), so the
         * first deform always computes.
         */
        private long deformedRevision = Long.MIN_VALUE;
        /**
         * A single buffer serves both passes, so switching pass within one revision recomputes it.
         */
        private boolean deformedScene;
        final RenderType type;
        final boolean emissive;
        final boolean translucent;
        final boolean glass;
        final boolean damagedGlass;
        final boolean hiddenInCockpit;
        private GunshipCabinLighting.Profile litProfile;
        private byte[] cachedCabinLights;

        /** Caches the per-vertex lamp level for the given profile. */
        byte[] cabinLights(GunshipCabinLighting.Profile lighting) {
            // Recomputed when the profile differs by equals. Levels come from bind-pose scene
            // positions, not deformed ones, and the byte cast keeps the low 8 bits.
            if (cachedCabinLights == null || !lighting.equals(litProfile)) {
                cachedCabinLights = new byte[count];
                for (int vertex = 0; vertex < count; vertex++) {
                    int source = vertex * 6;
                    cachedCabinLights[vertex] = (byte)lighting.level(sceneVertices[source],
                            sceneVertices[source + 1], sceneVertices[source + 2]);
                }
                litProfile = lighting;
            }
            return cachedCabinLights;
        }

        Mesh(DataInputStream in) throws IOException {
            // Lowercased, so the substring flags below ignore case.
            materialName = string(in).toLowerCase(Locale.ROOT);
            glass = materialName.contains("glass");
            // "glass_dmg" also contains "glass", so every damaged-glass mesh is glass as well.
            damagedGlass = materialName.contains("glass_dmg");
            hiddenInCockpit = materialName.contains("glass_inside") || materialName.contains("blurred_rotors");
            // An invalid location throws a RuntimeException, which get catches.
            ResourceLocation texture = ResourceLocation.parse(string(in));
            translucent = in.readUnsignedByte() != 0; emissive = in.readUnsignedByte() != 0;
            type = translucent ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
            // Caps are checked before any array is sized from these counts.
            count = count(in, 2_000_000); influences = count(in, 32);
            int faceCount = count(in, 6_000_000);
            source = new float[count * 8]; vertices = new float[count * 6]; sceneVertices = new float[count * 6]; posed = new float[count * 6];
            colors = new int[count];
            joints = new int[count * influences]; weights = new float[joints.length];
            boolean[] leftArm = new boolean[count]; boolean[] fingers = new boolean[count]; BitSet influencedBones = new BitSet(bones.size());
            for (int i=0;i<count;i++) {
                // Eight floats (position, normal, UV), then a packed color.
                int s=i*8, d=i*6; for (int j=0;j<8;j++) source[s+j]=in.readFloat(); colors[i] = in.readInt();
                // An out-of-range joint is allowed only with a weight of zero or less. A raw
                // weight above 0.05 on a bone whose name contains "_le" marks the vertex as left
                // arm, and on a finger bone marks it as finger.
                float total = 0; for (int j=0;j<influences;j++) { int k=i*influences+j; joints[k]=in.readInt(); weights[k]=in.readFloat(); if ((joints[k] < 0 || joints[k] >= bones.size()) && weights[k] > 0f) throw new IOException("Mesh joint outside skeleton"); total += weights[k]; if (weights[k] > .05f && joints[k] >= 0 && joints[k] < bones.size()) { String boneName = bones.get(joints[k]).name(); if (boneName.contains("_le")) leftArm[i] = true; if (fingerBone(boneName)) fingers[i] = true; } }
                // Weights are normalized to sum to 1, so 2 and 2 become 0.5 each. A vertex whose
                // weights total zero keeps them and later falls back to its source position.
                if (total > 0) for (int j=0;j<influences;j++) { int k=i*influences+j; weights[k]/=total; if (weights[k] > 0f) influencedBones.set(joints[k]); }
                convert(source[s], source[s+1], source[s+2], source[s+3], source[s+4], source[s+5], false, vertices, d);
                convert(source[s], source[s+1], source[s+2], source[s+3], source[s+4], source[s+5], true, sceneVertices, d);
                // Bounds cover every mesh's world-pass vertices; with no vertices at all they stay
                // infinite.
                boundsMin.set(Math.min(boundsMin.x, vertices[d]), Math.min(boundsMin.y, vertices[d+1]), Math.min(boundsMin.z, vertices[d+2]));
                boundsMax.set(Math.max(boundsMax.x, vertices[d]), Math.max(boundsMax.y, vertices[d+1]), Math.max(boundsMax.z, vertices[d+2]));
            }
            // Rescales UVs to 0..1 over this mesh's own range, so with u from 0.25 to 0.75, u 0.25
            // maps to 0 and 0.5 maps to 0.5. The 1e-5 floor avoids dividing by zero when all u
            // values are equal.
            if (materialName.contains("ahotel64_hud_")) {
                float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
                float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
                for (int i = 0; i < count; i++) {
                    minU = Math.min(minU, source[i * 8 + 6]); maxU = Math.max(maxU, source[i * 8 + 6]);
                    minV = Math.min(minV, source[i * 8 + 7]); maxV = Math.max(maxV, source[i * 8 + 7]);
                }
                panelUvs = new float[count * 2];
                for (int i = 0; i < count; i++) {
                    panelUvs[i * 2] = (source[i * 8 + 6] - minU) / Math.max(1.0e-5F, maxU - minU);
                    panelUvs[i * 2 + 1] = (source[i * 8 + 7] - minV) / Math.max(1.0e-5F, maxV - minV);
                }
            } else panelUvs = null;
            int[] fullFaces = new int[faceCount];
            // Indices are validated here, so later lookups by vertex stay inside the arrays.
            for (int i=0;i<faceCount;i++) { fullFaces[i]=in.readInt(); if (fullFaces[i] < 0 || fullFaces[i] >= count) throw new IOException("Mesh face outside vertex buffer"); }
            int[] filtered = new int[faceCount]; int filteredCount = 0;
            int[] leftFiltered = new int[faceCount]; int leftCount = 0;
            // Only complete triplets enter the filtered lists; full keeps every index.
            for (int i=0;i+2<faceCount;i+=3) {
                int a = fullFaces[i], b = fullFaces[i+1], c = fullFaces[i+2];
                if (fingers[a] || fingers[b] || fingers[c]) continue; // triangles touching finger bones are dropped
                filtered[filteredCount++] = a; filtered[filteredCount++] = b; filtered[filteredCount++] = c;
                // Left-arm triangles are taken only from those that survived the finger filter.
                if (leftArm[a] || leftArm[b] || leftArm[c]) {
                    leftFiltered[leftCount++]=a; leftFiltered[leftCount++]=b; leftFiltered[leftCount++]=c;
                }
            }
            full = new Geometry(fullFaces);
            // When nothing was removed, the same Geometry object is reused instead of a copy.
            fingerless = filteredCount == faceCount ? full : new Geometry(Arrays.copyOf(filtered, filteredCount));
            leftFingerless = leftCount == filteredCount ? fingerless : new Geometry(Arrays.copyOf(leftFiltered, leftCount));
            this.influencedBones = influencedBones.stream().toArray();
            // Glass meshes get one fixed packed color for every vertex; other meshes share colors.
            if (glass) { glassColors = new int[count]; Arrays.fill(glassColors, 0x16D4E8EF); } else glassColors = colors;
        }

        Geometry geometry(RenderPass pass) {
            return switch (pass) {
                case ARMS -> fingerless;
                case LEFT_ARM -> leftFingerless;
                default -> full;
            };
        }

        boolean hasChangedInfluence(boolean[] changedBones) {
            for (int bone : influencedBones) if (changedBones[bone]) return true;
            return false;
        }

        /**
         * Returns the cached buffer when the revision and pass match. Otherwise it re-skins every
         * vertex of the full geometry, even when the pass draws only a subset.
         */
        float[] deform(Matrix4f[] skin, Matrix3f[] normalSkin, boolean sceneBuffer, long revision) {
            if (deformed == null) deformed = new float[count * 6];
            if (deformedRevision == revision && deformedScene == sceneBuffer) return deformed;
            // Linear blend skinning of every vertex used by the full geometry.
            for (int vertex : full.vertices) {
                int raw = vertex*8;
                float x=source[raw], y=source[raw+1], z=source[raw+2], nx=source[raw+3], ny=source[raw+4], nz=source[raw+5];
                float px=0, py=0, pz=0, px_n=0, py_n=0, pz_n=0, total=0;
                for (int j=0;j<influences;j++) {
                    int index=vertex*influences+j; float weight=weights[index]; if (weight <= 0f) continue;
                    Matrix4f m=skin[joints[index]];
                    Matrix3f nm=normalSkin[joints[index]];
                    // JOML stores matrices column-major, so this computes M·(x,y,z,1). The normal
                    // rows below use the 3×3 part without translation.
                    px += (m.m00()*x+m.m10()*y+m.m20()*z+m.m30())*weight;
                    py += (m.m01()*x+m.m11()*y+m.m21()*z+m.m31())*weight;
                    pz += (m.m02()*x+m.m12()*y+m.m22()*z+m.m32())*weight;
                    px_n += (nm.m00()*nx+nm.m10()*ny+nm.m20()*nz)*weight;
                    py_n += (nm.m01()*nx+nm.m11()*ny+nm.m21()*nz)*weight;
                    pz_n += (nm.m02()*nx+nm.m12()*ny+nm.m22()*nz)*weight;
                    total += weight;
                }
                // With no positive weight, the bind source position and normal are used unchanged.
                if (total <= 0f) { px=x; py=y; pz=z; px_n=nx; py_n=ny; pz_n=nz; }
                float length=(float)Math.sqrt(px_n*px_n+py_n*py_n+pz_n*pz_n);
                if (length > 0f) { px_n/=length; py_n/=length; pz_n/=length; }
                // Skinning happens in source space; only the result is converted into the pass's
                // axes and origin.
                convert(px,py,pz,px_n,py_n,pz_n,sceneBuffer,deformed,vertex*6);
            }
            deformedRevision = revision; deformedScene = sceneBuffer;
            return deformed;
        }

        /**
         * Writes posed only for the given vertices. Entries outside the pass's geometry keep older
         * values.
         */
        void transform(PoseStack.Pose target, float[] values, int[] vertices, boolean rigid) {
            for (int vertex : vertices) { int p=vertex*6;
                target.pose().transformPosition(values[p], values[p+1], values[p+2], positionScratch);
                // Unskinned normals are renormalized before the pose transform.
                float sourceNx=values[p+3], sourceNy=values[p+4], sourceNz=values[p+5];
                if (rigid) {
                    float length=(float)Math.sqrt(sourceNx*sourceNx+sourceNy*sourceNy+sourceNz*sourceNz);
                    if (length > 0f) { sourceNx/=length; sourceNy/=length; sourceNz/=length; }
                }
                // Uses the pose's normal matrix, so normals are not affected by translation.
                target.transformNormal(sourceNx, sourceNy, sourceNz, normalScratch);
                posed[p]=positionScratch.x; posed[p+1]=positionScratch.y; posed[p+2]=positionScratch.z;
                posed[p+3]=normalScratch.x; posed[p+4]=normalScratch.y; posed[p+5]=normalScratch.z;
            }
        }

        void vertex(VertexConsumer consumer, int vertex, int light, int overlay, int[] colors, boolean fitSlidePanel) {
            // UV comes from the fitted panel coordinates or the source UV, and color from
            // whichever array the caller chose.
            int p=vertex*6, s=vertex*8; consumer.addVertex(posed[p],posed[p+1],posed[p+2], colors[vertex],
                    fitSlidePanel ? panelUvs[vertex * 2] : source[s+6], fitSlidePanel ? panelUvs[vertex * 2 + 1] : source[s+7],
                    overlay, light, posed[p+3],posed[p+4],posed[p+5]);
        }

        void lcdVertex(VertexConsumer consumer, int vertex) {
            int p = vertex * 6, s = vertex * 8;
            consumer.addVertex(posed[p], posed[p + 1], posed[p + 2]).setColor(colors[vertex])
                    .setUv(source[s + 6], source[s + 7]).setLight(LightTexture.FULL_BRIGHT);
        }
    }

    private static boolean fingerBone(String name) {
        // Nine prefixes; a triangle touching any vertex weighted to these bones is left out of the
        // arm passes.
        return name.startsWith("j_index_") || name.startsWith("j_mid_") || name.startsWith("j_ring_") || name.startsWith("j_pinky_") || name.startsWith("j_thumb_") ||
               name.startsWith("j_metaindex_") || name.startsWith("j_metamid_") || name.startsWith("j_metaring_") || name.startsWith("j_metapinky_");
    }

    private static int count(DataInputStream in, int max) throws IOException {
        // Rejects negative values and any value above the cap, such as more than 32 influences.
        int value = in.readInt(); if (value < 0 || value > max) throw new IOException("Invalid imported array length " + value); return value;
    }

    private static String string(DataInputStream in) throws IOException {
        // A length prefix of an unsigned short allows up to 65535 UTF-8 bytes.
        int length=in.readUnsignedShort(); return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static Vector3f vector(DataInputStream in) throws IOException { return new Vector3f(in.readFloat(), in.readFloat(), in.readFloat()); }
    /**
     * The stream order is x, y, z, w, matching the constructor.
     */
    private static Quaternionf quaternion(DataInputStream in) throws IOException { return new Quaternionf(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()); }
}
