// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder (plain, working).
package com.mojang.blaze3d.vertex;

/** Vertex storage: counts the bytes reserved by the builders that write into it; no native memory. */
public class ByteBufferBuilder implements AutoCloseable {
    private long used;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
    }

    void reserve(int bytes) {
        if (closed) {
            throw new IllegalStateException("Buffer builder storage was closed");
        }
        used += bytes;
    }

    /** Forgets everything written so far. */
    public void discard() {
        used = 0;
    }

    @Override
    public void close() {
        closed = true;
        used = 0;
    }

    public long usedBytes() {
        return used;
    }
}
