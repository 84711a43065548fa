// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderBuffers (plain, working).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            MultiBufferSource.immediate(new ByteBufferBuilder(786432));

    /**
     * Ignored here; Minecraft sizes its section buffer pool with this count.
     */
    public RenderBuffers(int sectionBufferCount) {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
