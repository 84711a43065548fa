// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder (plain, working).
package com.mojang.blaze3d.vertex;

/** Vertex storage for the builders that write into it; no native memory (only refuses use after close). */
public class ByteBufferBuilder implements AutoCloseable {
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
    }

    void reserve(int bytes) {
        if (closed) {
            throw new IllegalStateException("Buffer builder storage was closed");
        }
    }

    /** Forgets everything written so far. */
    public void discard() {
    }

    @Override
    public void close() {
        closed = true;
    }
}
