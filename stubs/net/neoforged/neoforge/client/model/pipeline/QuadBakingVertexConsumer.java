// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer (plain, working).
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Takes the 4 vertices of one quad and bakes them into a {@link BakedQuad}. */
public class QuadBakingVertexConsumer implements VertexConsumer {
    private static final int STRIDE = 8;
    private final int[] quadData = new int[STRIDE * 4];
    private int vertexIndex = -1;
    private Direction direction = Direction.DOWN;
    private TextureAtlasSprite sprite;
    private int tintIndex;
    private boolean shade;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (++vertexIndex > 3) {
            throw new IllegalStateException("A quad has 4 vertices");
        }
        int offset = vertexIndex * STRIDE;
        quadData[offset] = Float.floatToRawIntBits(x);
        quadData[offset + 1] = Float.floatToRawIntBits(y);
        quadData[offset + 2] = Float.floatToRawIntBits(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        quadData[vertexIndex * STRIDE + 3] = (alpha & 255) << 24 | (blue & 255) << 16 | (green & 255) << 8 | red & 255;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        quadData[vertexIndex * STRIDE + 4] = Float.floatToRawIntBits(u);
        quadData[vertexIndex * STRIDE + 5] = Float.floatToRawIntBits(v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        quadData[vertexIndex * STRIDE + 6] = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        quadData[vertexIndex * STRIDE + 7] = ((int) (x * 127.0F) & 255) | ((int) (y * 127.0F) & 255) << 8
                | ((int) (z * 127.0F) & 255) << 16;
        return this;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    public void setShade(boolean shade) {
        this.shade = shade;
    }

    public BakedQuad bakeQuad() {
        if (vertexIndex != 3) {
            throw new IllegalStateException("Not enough vertices available. Vertices in buffer: " + (vertexIndex + 1));
        }
        BakedQuad quad = new BakedQuad(quadData.clone(), tintIndex, direction, sprite, shade);
        vertexIndex = -1;
        return quad;
    }
}
