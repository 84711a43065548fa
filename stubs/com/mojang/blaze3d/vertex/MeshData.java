// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.MeshData (plain, working).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;
    private boolean closed;

    /**
     * Keeps only the count; mode and format dropped.
     */
    MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
