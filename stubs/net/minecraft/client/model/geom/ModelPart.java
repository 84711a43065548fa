// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.ModelPart (plain, working).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A node of a baked model: boxes and named children under a pose; {@link #render} walks the tree. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart part) {
        xScale = part.xScale;
        yScale = part.yScale;
        zScale = part.zScale;
        xRot = part.xRot;
        yRot = part.yRot;
        zRot = part.zRot;
        x = part.x;
        y = part.y;
        z = part.z;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, -1);
    }

    /** Emits every box of this visible part and its visible children as quads (4 vertices a face). */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(poseStack.last(), buffer, packedLight, packedOverlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
        poseStack.popPose();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    /** A box: 6 faces of 4 vertices, with the box-unwrapped texture coordinates. */
    public static final class Cube {
        private static final float[][] NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}
        };
        private final float[][][] faces = new float[6][4][5];
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY,
                float dimZ, float growX, float growY, float growZ, boolean mirror, float texWidth,
                float texHeight) {
            maxX = originX + dimX;
            maxY = originY + dimY;
            maxZ = originZ + dimZ;
            float x0 = originX - growX;
            float y0 = originY - growY;
            float z0 = originZ - growZ;
            float x1 = maxX + growX;
            float y1 = maxY + growY;
            float z1 = maxZ + growZ;
            // Only the x bounds are swapped; when mirrored, the real cube also reverses each
            // face's vertex order and flips the x of its normal.
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            float[] a = {x0, y0, z0};
            float[] b = {x1, y0, z0};
            float[] c = {x1, y1, z0};
            float[] d = {x0, y1, z0};
            float[] e = {x0, y0, z1};
            float[] f = {x1, y0, z1};
            float[] g = {x1, y1, z1};
            float[] h = {x0, y1, z1};
            float u0 = texU;
            float u1 = texU + dimZ;
            float u2 = texU + dimZ + dimX;
            float u3 = texU + dimZ + dimX + dimX;
            float u4 = texU + dimZ + dimX + dimZ;
            float u5 = texU + dimZ + dimX + dimZ + dimX;
            float v0 = texV;
            float v1 = texV + dimZ;
            float v2 = texV + dimZ + dimY;
            face(0, new float[][] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight);
            face(1, new float[][] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight);
            face(2, new float[][] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight);
            face(3, new float[][] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight);
            face(4, new float[][] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight);
            face(5, new float[][] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight);
        }

        private void face(int index, float[][] corners, float uMin, float vMin, float uMax, float vMax,
                float texWidth, float texHeight) {
            float[][] uvs = {{uMax, vMin}, {uMin, vMin}, {uMin, vMax}, {uMax, vMax}};
            for (int i = 0; i < 4; i++) {
                faces[index][i][0] = corners[i][0];
                faces[index][i][1] = corners[i][1];
                faces[index][i][2] = corners[i][2];
                faces[index][i][3] = uvs[i][0] / texWidth;
                faces[index][i][4] = uvs[i][1] / texHeight;
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int packedLight, int packedOverlay,
                int color) {
            Matrix4f matrix = pose.pose();
            Vector3f scratch = new Vector3f();
            for (int face = 0; face < 6; face++) {
                Vector3f normal = pose.transformNormal(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2],
                        new Vector3f());
                for (float[] vertex : faces[face]) {
                    matrix.transformPosition(vertex[0] / 16.0F, vertex[1] / 16.0F, vertex[2] / 16.0F, scratch);
                    buffer.addVertex(scratch.x, scratch.y, scratch.z, color, vertex[3], vertex[4], packedOverlay,
                            packedLight, normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
