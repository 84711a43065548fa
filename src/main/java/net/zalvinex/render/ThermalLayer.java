/*
 * Gives living entities a thermal look while the remote tactical camera is in thermal mode.
 * buffers() decides per entity whether to wrap the buffer source. When it wraps, every NEW_ENTITY
 * quad request goes to the single HeatType.WHITE render type through WhiteVertices. WhiteVertices
 * forces a white colour, no overlay and full-bright light, and reports each vertex position to
 * ThermalVision. The layer's own render method draws nothing.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.TacticalVisibility;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Thermal view support: swaps entity buffers for a full-bright white heat render type. */
public final class ThermalLayer<T extends LivingEntity, M extends EntityModel<T>>
        extends RenderLayer<T, M> {
    public ThermalLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float yaw, float pitch) {
        // Intentionally empty: the thermal look comes from the wrapped buffers in buffers().
    }

    /**
     * Returns the original source unless the remote view is active with thermal on and the HUD
     * visible, outside a shadow pass. The entity must also not be the local player or a tactical
     * unit, and must be visible from the camera.
     */
    public static MultiBufferSource buffers(LivingEntity entity, MultiBufferSource original) {
        Minecraft mc = Minecraft.getInstance();
        if (!TacticalClient.remote() || !TacticalClient.state.thermal()
                || !StreakPresentation.remoteHudVisible() || OptionalShaderCompat.shadowPass()
                || mc.player == null || entity == mc.player
                || entity instanceof TacticalUnitEntity
                || !TacticalVisibility.visibleFromCamera(entity)) return original;
        // Requests in any other vertex format or draw mode pass through unchanged, so only
        // standard entity quads turn white.
        return type -> type.format() == DefaultVertexFormat.NEW_ENTITY
                && type.mode() == VertexFormat.Mode.QUADS
                ? new WhiteVertices(original.getBuffer(HeatType.WHITE))
                : original.getBuffer(type);
    }

    private static final class HeatType extends RenderType {
        private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "zalvinex", "textures/entity/thermal_white.png");
        /**
         * A textured entity type with the alpha-test shader, no blending and no face culling,
         * writing both colour and depth so hot entities occlude each other normally.
         */
        private static final RenderType WHITE = create("zalvinex_white_heat",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_ALPHA_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                        .setTransparencyState(NO_TRANSPARENCY).setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_DEPTH_WRITE).setOverlayState(OVERLAY)
                        .createCompositeState(false));
        private HeatType() {
            super("unused", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                    1536, false, false, () -> {}, () -> {});
        }
    }

    /**
     * Each forwarded vertex position is also recorded through ThermalVision.capture.
     */
    private record WhiteVertices(VertexConsumer output) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            output.addVertex(x, y, z); ThermalVision.capture(x, y, z); return this;
        }
        /**
         * The incoming colour is discarded in favour of opaque white.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            output.setColor(255, 255, 255, 255); return this;
        }
        @Override public VertexConsumer setUv(float u, float v) {
            output.setUv(u, v); return this;
        }
        /**
         * Overlay and lightmap coordinates are replaced, so the hurt tint and world lighting do
         * not darken the heat signature.
         */
        public VertexConsumer setUv1(int u, int v) {
            output.setOverlay(OverlayTexture.NO_OVERLAY); return this;
        }
        public VertexConsumer setUv2(int u, int v) {
            output.setLight(LightTexture.FULL_BRIGHT); return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            output.setNormal(x, y, z); return this;
        }
    }
}
