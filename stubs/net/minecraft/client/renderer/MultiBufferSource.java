// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource (plain, working).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

/** Hands out a vertex consumer per render type. */
@FunctionalInterface
public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, new LinkedHashMap<>());
    }

    VertexConsumer getBuffer(RenderType type);

    /**
     * Collects vertices per render type; {@link #endBatch()} "draws" each batch: the type's state is set up,
     * the vertices are counted ({@link #drawnVertices()}), and the state is cleared.
     */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder != null) {
                return builder;
            }
            ByteBufferBuilder storage = fixedBuffers.getOrDefault(type, sharedBuffer);
            builder = new BufferBuilder(storage, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) {
                return;
            }
            MeshData mesh = builder.build();
            if (mesh != null) {
                type.setupRenderState();
                drawn.merge(type, mesh.vertexCount(), Integer::sum);
                mesh.close();
                type.clearRenderState();
            }
            if (startedBuilders.isEmpty()) {
                sharedBuffer.discard();
            }
        }

        /** Host: vertices drawn per render type since the last {@link #clearDrawn()}. */
        public Map<RenderType, Integer> drawnVertices() {
            return drawn;
        }

        /** Host: starts a new count (the client does it each frame). */
        public void clearDrawn() {
            drawn.clear();
        }
    }
}
