// Stand-in for Minecraft 1.21.1's com.mojang.math.Transformation (with NeoForge's extension methods; plain, working).
package com.mojang.math;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** An affine transform kept as a matrix. */
public final class Transformation {
    private static final Transformation IDENTITY = new Transformation(new Matrix4f());
    private final Matrix4f matrix;
    private final Matrix3f normalMatrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
        this.normalMatrix = new Matrix3f(this.matrix).invert().transpose();
    }

    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.matrix));
    }

    public boolean isIdentity() {
        return matrix.equals(IDENTITY.matrix);
    }

    public void transformPosition(Vector4f position) {
        position.mul(matrix);
    }

    public void transformNormal(Vector3f normal) {
        normal.mul(normalMatrix);
        normal.normalize();
    }

    /** Moves the transform's origin from the block centre (0.5, 0.5, 0.5) to its corner. */
    public Transformation blockCenterToCorner() {
        if (isIdentity()) {
            return this;
        }
        Matrix4f corner = new Matrix4f().translation(0.5F, 0.5F, 0.5F).mul(matrix).translate(-0.5F, -0.5F, -0.5F);
        return new Transformation(corner);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation t && matrix.equals(t.matrix);
    }

    @Override
    public int hashCode() {
        return matrix.hashCode();
    }
}
