// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.RenderStateShard (plain, working).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** One named piece of render state with the actions that set it up and clear it. */
public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_ENTITY_ALPHA_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityAlphaShader);
    protected static final ShaderStateShard RENDERTYPE_TEXT_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeTextShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityCutoutNoCullShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader);
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEyesShader);
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency",
            RenderSystem::disableBlend, () -> {
            });
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard(
            "translucent_transparency", () -> {
                // Setup uses the default blend function here, while Minecraft's translucent shard
                // sets a separate function whose alpha factors are ONE and ONE_MINUS_SRC_ALPHA.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard(
            "additive_transparency", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", GL11.GL_LEQUAL);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Binds the texture to unit 0. */
    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Setup here only binds the texture; Minecraft's shard also sets the texture's filter
            // from blur and mipmap, which in this stub only show up in toString.
            super("texture", () -> RenderSystem.setShaderTexture(0, texture), () -> {
            });
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {
            });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) {
                    RenderSystem.disableCull();
                }
            }, () -> {
                if (!cull) {
                    RenderSystem.enableCull();
                }
            });
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int depthFunc) {
            super("depth_test", () -> {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(depthFunc);
            }, () -> {
                RenderSystem.disableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {
                if (!writeDepth) {
                    RenderSystem.depthMask(false);
                }
                if (!writeColor) {
                    RenderSystem.colorMask(false, false, false, false);
                }
            }, () -> {
                RenderSystem.depthMask(true);
                RenderSystem.colorMask(true, true, true, true);
            });
        }
    }

    /** Overlay (hurt tint) and lightmap textures are not modelled: the shards only carry their flag. */
    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            // The flag is dropped, so false behaves like true; Minecraft's shard sets up the
            // overlay colour on setup and tears it down on clear, but only when the flag is true.
            super("overlay", () -> {
            }, () -> {
            });
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            // Likewise the flag is dropped; Minecraft's shard turns the light layer on and off
            // when the flag is true.
            super("lightmap", () -> {
            }, () -> {
            });
        }
    }
}
