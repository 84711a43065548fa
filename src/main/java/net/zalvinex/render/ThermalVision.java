/*
 * Records positions handed to capture during each frame's world pass, draws them as a mask into an
 * offscreen target, then blends that mask with a copy of the frame just before the GUI draws. At
 * AFTER_SKY the world handler resets per-frame state and opens capture once ensure has offscreen
 * targets sized to the main target. At AFTER_LEVEL it closes capture, copies main depth into heat,
 * draws the captured quads and sets ready. compose consumes ready, blitting main colour into scene
 * and drawing a full-screen composite quad back into main. Runtime or linkage errors go to failed,
 * which releases everything and delays re-creation by 100 game ticks.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;

/** Captures thermal geometry during world rendering and composites it over the scene before the GUI draws. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class ThermalVision {
    /**
     * Per-frame cap on accepted vertices: 256 * 1024 = 262,144, which is 65,536 quads when callers
     * add four vertices per quad.
     */
    private static final int MAX_VERTICES = 256 * 1024;
    /**
     * Main render target the offscreen targets were sized from; ensure compares it by identity to
     * detect a replaced target.
     */
    private static RenderTarget main;
    /**
     * Offscreen target with depth, cleared to transparent black, that receives the mask at
     * AFTER_LEVEL and is sampled as HeatSampler.
     */
    private static RenderTarget heat;
    /**
     * Colour-only copy of main taken in compose, so the composite shader can read the scene while
     * writing into main.
     */
    private static RenderTarget scene;
    private static ShaderInstance maskShader;
    private static ShaderInstance compositeShader;
    /**
     * Level the targets were built for; a different level triggers release in update and ensure.
     */
    private static ClientLevel world;
    private static ByteBufferBuilder storage;
    private static BufferBuilder vertices;
    /**
     * count is vertices accepted this frame; width and height are the main size recorded by the
     * last successful ensure.
     */
    private static int count, width, height;
    /**
     * capturing spans AFTER_SKY to AFTER_LEVEL of one frame; ready lasts from a finished mask pass
     * until compose consumes it.
     */
    private static boolean capturing, ready;
    /**
     * Game time before which ensure will not build targets; Long.MIN_VALUE means no delay.
     */
    private static long nextAttempt = Long.MIN_VALUE;

    private ThermalVision() {}

    private static boolean active() {
        var minecraft = Minecraft.getInstance();
        return minecraft.level != null
            && minecraft.player != null
            && minecraft.player.isAlive()
            && TacticalClient.remote()
            && TacticalClient.state.thermal()
            && StreakPresentation.remoteHudVisible();
    }

    /**
     * Because invalidate also resets nextAttempt, any call made while inactive clears a pending
     * retry delay as well as releasing targets.
     */
    public static void update() {
        var minecraft = Minecraft.getInstance();
        if (!active()
            || world != null && world != minecraft.level) {
            invalidate();
        }
    }

    /**
     * Positions arriving outside the capture window or past the cap are dropped; storage is
     * non-null here because capturing is set only after ensure succeeds.
     */
    static void capture(float x, float y, float z) {
        if (!capturing || count >= MAX_VERTICES)
            return;
        // The builder is created on the first accepted vertex, so a frame with no captures leaves
        // vertices null and draws no mask.
        if (vertices == null)
            vertices = new BufferBuilder(
                storage,
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION);
        vertices.addVertex(x, y, z);
        count++;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY
            && event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        // Shadow passes are skipped so they neither reset nor consume the capture of the real
        // pass.
        if (OptionalShaderCompat.shadowPass())
            return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Clears anything left from a frame that never reached AFTER_LEVEL before capture
            // reopens.
            capturing = false;
            ready = false;
            vertices = null;
            count = 0;
            if (storage != null)
                storage.discard();
            if (!active() || !ensure())
                return;
            capturing = true;
            return;
        }
        // An AFTER_LEVEL without a matching opened capture is ignored.
        if (!capturing)
            return;
        capturing = false;
        // heat can be null here if invalidate released the targets mid-frame.
        if (!active() || heat == null) {
            vertices = null;
            return;
        }
        try (var ignored = new ThermalRenderState()) {
            RenderSystem.disableScissor();
            RenderSystem.depthMask(true);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            // Clearing and then copying the main depth makes the mask depth-tested against the
            // world, so hidden geometry leaves no mark.
            heat.clear(Minecraft.ON_OSX);
            heat.copyDepthFrom(main);
            heat.bindWrite(true);
            if (vertices != null && maskShader != null) {
                var modelView = RenderSystem.getModelViewStack();
                modelView.pushMatrix();
                try {
                    // The event's matrices replace the current ones so captured positions project
                    // as the level did; the finally block restores the model view.
                    modelView.set(event.getModelViewMatrix());
                    RenderSystem.applyModelViewMatrix();
                    RenderSystem.setProjectionMatrix(
                        event.getProjectionMatrix(),
                        VertexSorting.DISTANCE_TO_ORIGIN);
                    RenderSystem.setShader(() -> maskShader);
                    RenderSystem.disableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(GL11.GL_LEQUAL);
                    // Depth is tested but not written, and the -1 polygon offset pulls mask faces
                    // toward the camera so surfaces coplanar with world geometry still pass
                    // LEQUAL.
                    RenderSystem.depthMask(false);
                    RenderSystem.enablePolygonOffset();
                    RenderSystem.polygonOffset(-1.0F, -1.0F);
                    var built = vertices.build();
                    // The builder is dropped right after build because it is not reused.
                    vertices = null;
                    if (built != null)
                        BufferUploader.drawWithShader(built);
                } finally {
                    modelView.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            }
            // Set even when nothing was drawn, so compose still runs and composites the cleared,
            // empty mask.
            ready = true;
        } catch (RuntimeException | LinkageError error) {
            failed(error);
        } finally {
            // Runs on success and failure alike, so the next frame starts with empty storage.
            vertices = null;
            if (storage != null)
                storage.discard();
        }
    }

    /**
     * receiveCanceled lets the composite run even when another handler cancelled the GUI pre
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void compose(RenderGuiEvent.Pre event) {
        if (!ready
            || scene == null
            || compositeShader == null
            || !active()
            || OptionalShaderCompat.shadowPass())
            return;
        // Cleared before drawing, so one mask composites at most once and a failure is not retried
        // within the frame.
        ready = false;
        try (var ignored = new ThermalRenderState()) {
            // Pending GUI draws are flushed before GL state changes under them.
            event.getGuiGraphics().flush();
            RenderSystem.disableScissor();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            GlStateManager._glBindFramebuffer(
                GlConst.GL_READ_FRAMEBUFFER,
                main.frameBufferId);
            GlStateManager._glBindFramebuffer(
                GlConst.GL_DRAW_FRAMEBUFFER,
                scene.frameBufferId);
            // Copies width x height from the last ensure; a window resize is picked up at the next
            // AFTER_SKY, when ensure resizes scene and heat.
            GlStateManager._glBlitFrameBuffer(
                0,
                0,
                width,
                height,
                0,
                0,
                width,
                height,
                GL11.GL_COLOR_BUFFER_BIT,
                GL11.GL_NEAREST);
            main.bindWrite(true);
            RenderSystem.disableCull();
            // These sampler names must match those declared by the thermal_composite shader.
            compositeShader.setSampler("DiffuseSampler", scene.getColorTextureId());
            compositeShader.setSampler("HeatSampler", heat.getColorTextureId());
            RenderSystem.setShader(() -> compositeShader);
            var quad = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
            // Corners run counter-clockwise from (-1,-1), pairing each with UV (0,0) through
            // (0,1), so texture origin sits at the lower-left corner.
            quad.addVertex(-1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
            quad.addVertex(1.0F, -1.0F, 0.0F).setUv(1.0F, 0.0F);
            quad.addVertex(1.0F, 1.0F, 0.0F).setUv(1.0F, 1.0F);
            quad.addVertex(-1.0F, 1.0F, 0.0F).setUv(0.0F, 1.0F);
            BufferUploader.drawWithShader(quad.buildOrThrow());
        } catch (RuntimeException | LinkageError error) {
            failed(error);
        }
    }

    /**
     * Returns true only with both shaders loaded and a positive-size main target. Same target,
     * level and size take the fast path; otherwise targets are rebuilt or resized. Example:
     * resizing 1920x1080 to 1280x720 with the same target and level fails the fast path on width
     * and takes the resize branch.
     */
    private static boolean ensure() {
        var minecraft = Minecraft.getInstance();
        var target = minecraft.getMainRenderTarget();
        if (maskShader == null
            || compositeShader == null
            || target.width <= 0
            || target.height <= 0)
            return false;
        if (scene != null
            && main == target
            && world == minecraft.level
            && width == target.width
            && height == target.height)
            return true;
        // minecraft.level is non-null here because world calls ensure only after active() passes.
        if (minecraft.level.getGameTime() < nextAttempt)
            return false;
        try (var ignored = new ThermalRenderState()) {
            if (scene != null
                && (main != target || world != minecraft.level))
                release();
            if (scene == null) {
                scene = new TextureTarget(
                    target.width,
                    target.height,
                    false,
                    Minecraft.ON_OSX);
                heat = new TextureTarget(
                    target.width,
                    target.height,
                    true,
                    Minecraft.ON_OSX);
                heat.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                if (target.isStencilEnabled())
                    heat.enableStencil();
                storage = new ByteBufferBuilder(65536);
                main = target;
                world = minecraft.level;
            } else {
                scene.resize(target.width, target.height, Minecraft.ON_OSX);
                heat.resize(target.width, target.height, Minecraft.ON_OSX);
            }
            width = target.width;
            height = target.height;
            // A successful setup clears any retry delay left by an earlier failure.
            nextAttempt = Long.MIN_VALUE;
            return true;
        } catch (RuntimeException | LinkageError error) {
            failed(error);
            return false;
        }
    }

    /**
     * Example: a failure at game time 5000 makes ensure refuse until 5100; with no level loaded no
     * delay is set.
     */
    private static void failed(Throwable error) {
        LogUtils.getLogger().warn(
            "Killstreaks: independent thermal compositor unavailable; leaving the normal scene intact",
            error);
        try (var ignored = new ThermalRenderState()) {
            release();
        }
        var minecraft = Minecraft.getInstance();
        nextAttempt = minecraft.level == null
            ? Long.MIN_VALUE
            : minecraft.level.getGameTime() + 100L;
    }

    static void invalidate() {
        // release destroys GL buffers, so calls from other threads are queued to run on the render
        // thread.
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) {
            com.mojang.blaze3d.systems.RenderSystem.recordRenderCall(
                ThermalVision::invalidate);
            return;
        }
        if (scene != null || heat != null || storage != null)
            try (var ignored = new ThermalRenderState()) {
                release();
            }
        nextAttempt = Long.MIN_VALUE;
    }

    /**
     * Resets sizing and per-frame state so the next ensure treats the targets as absent; storage
     * is closed, not merely discarded.
     */
    private static void release() {
        capturing = ready = false;
        vertices = null;
        count = 0;
        if (scene != null)
            scene.destroyBuffers();
        if (heat != null)
            heat.destroyBuffers();
        scene = main = heat = null;
        world = null;
        height = width = 0;
        if (storage != null)
            storage.close();
        storage = null;
    }

    /**
     * Runs on the mod bus, registering both shaders and storing them into the static fields
     * through the registration callbacks.
     */
    @EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        private Resources() {}

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            try {
                event.registerShader(
                    new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath(
                            "zalvinex",
                            "thermal_mask"),
                        DefaultVertexFormat.POSITION),
                    shader -> maskShader = shader);
                event.registerShader(
                    new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath(
                            "zalvinex",
                            "thermal_composite"),
                        DefaultVertexFormat.POSITION_TEX),
                    shader -> compositeShader = shader);
            } catch (IOException | RuntimeException | LinkageError error) {
                // With both references cleared, ensure refuses to start and compose skips, leaving
                // the normal scene unchanged.
                maskShader = compositeShader = null;
                LogUtils.getLogger().warn(
                    "Killstreaks: thermal sensor shaders could not load",
                    error);
            }
        }
    }
}
