// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderType (plain, working).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A vertex format and mode plus the render state shards that a batch of its vertices is drawn with. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> EYES = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // bufferSize, affectsCrumbling and sortOnUpload are dropped here, while Minecraft's render
        // type keeps them and returns them from getters.
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, location -> create("entity_cutout_no_cull",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(NO_TRANSPARENCY).setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, location -> create("entity_translucent",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        // The cache key is the texture alone, so the outline flag of the first call for a texture
        // sticks to every later call, whereas Minecraft memoizes on texture and outline together.
        return ENTITY_TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, location -> create(
                "entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true,
                true, CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE).setOverlayState(OVERLAY).createCompositeState(outline)));
    }

    public static RenderType eyes(ResourceLocation texture) {
        return EYES.computeIfAbsent(texture, location -> create("eyes", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setShaderState(RENDERTYPE_EYES_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(ADDITIVE_TRANSPARENCY).setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    /** A render type built from a {@link CompositeState}: its shards run in order on setup and clear. */
    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        private CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            // Minecraft's version of this string reads as CompositeState[...] with an
            // outlineProperty entry, so text built from it differs from the game's.
            return states + (outline ? " outline" : "");
        }

        public static final class CompositeStateBuilder {
            private TextureStateShard textureState;
            private RenderStateShard shaderState;
            private RenderStateShard transparencyState;
            private RenderStateShard depthTestState;
            private RenderStateShard cullState;
            private RenderStateShard lightmapState;
            private RenderStateShard overlayState;
            private RenderStateShard writeMaskState;

            private CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(TextureStateShard state) {
                textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                depthTestState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
                lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
                overlayState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                writeMaskState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> states = new ArrayList<>();
                // Unset shards are left out here, while Minecraft's builder fills them with
                // defaults such as a less-or-equal depth test; so eyes, which sets no depth test,
                // never enables it here.
                for (RenderStateShard shard : new RenderStateShard[] {textureState, shaderState, transparencyState,
                        depthTestState, cullState, lightmapState, overlayState, writeMaskState}) {
                    if (shard != null) {
                        states.add(shard);
                    }
                }
                return new CompositeState(List.copyOf(states), outline);
            }
        }
    }
}
