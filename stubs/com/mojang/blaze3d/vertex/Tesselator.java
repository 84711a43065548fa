// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.Tesselator (plain, working).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static Tesselator instance;
    /**
     * Capacity ignored here; the game allocates native memory.
     */
    private final ByteBufferBuilder storage = new ByteBufferBuilder(786432);

    public static Tesselator getInstance() {
        if (instance == null) {
            instance = new Tesselator();
        }
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        storage.discard();
        return new BufferBuilder(storage, mode, format);
    }
}
