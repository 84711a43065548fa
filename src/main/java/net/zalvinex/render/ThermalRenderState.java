/*
 * Takes a snapshot of GL and RenderSystem state when constructed and restores it in close, for use
 * in try-with-resources around a custom pass. The snapshot covers the enable flags, depth and
 * blend settings, the last applied BlendMode, the current shader, and the projection matrix with
 * its vertex sorting. close also turns the colour mask fully on and binds the main render target
 * for writing.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.zalvinex.mixin.client.BlendModeAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Saves the GL state that a thermal/FX pass changes and puts it back on close. */
final class ThermalRenderState implements AutoCloseable {
    /**
     * Field initialisers run in declaration order at construction, so the snapshot is taken before
     * the pass changes anything; like any GL call, this needs the thread with the current GL
     * context.
     */
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    private final boolean polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int equation = GL11.glGetInteger(GL14.GL_BLEND_EQUATION);
    /**
     * The game's cached BlendMode is read through an accessor, so restoring it keeps that cache in
     * step with the GL blend values set back in close.
     */
    private final BlendMode blendMode = BlendModeAccess.killstreak$getLastApplied();
    private final ShaderInstance shader = RenderSystem.getShader();
    /**
     * A copy, so later changes to the live projection matrix do not alter the saved one.
     */
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final VertexSorting sorting = RenderSystem.getVertexSorting();

    @Override
    public void close() {
        // Through RenderSystem where the game caches the state, so its cache stays true.
        set(blend, RenderSystem::enableBlend, RenderSystem::disableBlend);
        set(depthTest, RenderSystem::enableDepthTest, RenderSystem::disableDepthTest);
        set(cull, RenderSystem::enableCull, RenderSystem::disableCull);
        set(scissor, GlStateManager::_enableScissorTest, RenderSystem::disableScissor);
        set(stencil, () -> GL11.glEnable(GL11.GL_STENCIL_TEST), () -> GL11.glDisable(GL11.GL_STENCIL_TEST));
        set(polygonOffset, RenderSystem::enablePolygonOffset, RenderSystem::disablePolygonOffset);
        RenderSystem.depthFunc(depthFunc);
        RenderSystem.depthMask(depthMask);
        RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        RenderSystem.blendEquation(equation);
        // The colour mask is not saved; close always sets all four channels on.
        RenderSystem.colorMask(true, true, true, true);
        BlendModeAccess.killstreak$setLastApplied(blendMode);
        RenderSystem.setShader(() -> shader);
        // Restores the projection together with the vertex sorting saved alongside it.
        RenderSystem.setProjectionMatrix(projection, sorting);
        // bindWrite(true) also sets the viewport to the main target's size.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }

    /**
     * Runs the enable or the disable call to match a saved flag.
     */
    private static void set(boolean on, Runnable enable, Runnable disable) {
        (on ? enable : disable).run();
    }
}
