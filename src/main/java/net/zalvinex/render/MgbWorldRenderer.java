/*
 * Draws the client-side visuals of a large bomb strike. During the warning phase it draws a group
 * of falling bomb models, and during the effect phase it draws an animated fireball, a glow layer
 * and an expanding dust ring. render runs once per frame at the level stage. It takes the timing
 * and centre points from MgbWarning and MgbEffects, and passes camera-relative positions to bombs
 * and billboard. billboard builds each camera-facing quad through vertex. Every draw shares one
 * buffer source and one pushed model-view matrix, and both are restored before render returns.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/** Draws the falling MGB bombs and the detonation and dust billboards in the world. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class MgbWorldRenderer {
    private MgbWorldRenderer() {}
    private static final ResourceLocation PYRO = texture("pyro");
    private static final ResourceLocation EMISSION = texture("pyro_emission");
    private static final ResourceLocation DUST = texture("dust");

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/mw/mgb/" + name + ".png");
    }

    /**
     * Returns early unless this is the after-level stage and at least one of the two phases is
     * active. This keeps the matrix and buffer work off every other frame.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !MgbEffects.active() && !MgbWarning.active()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Flushes geometry that is already queued, so that it is not drawn with the model-view
        // matrix swapped in below.
        buffer.endBatch();
        Matrix4fStack models = RenderSystem.getModelViewStack();
        models.pushMatrix().set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        // A copy is needed because the colour is restored after the draws, and those draws run
        // with plain white.
        float[] color = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        PoseStack pose = new PoseStack();
        Vec3 camera = event.getCamera().getPosition();
        try {
            float warning = MgbWarning.remaining(partial);
            // Bombs are only drawn in the last 50 units of the warning countdown. bombs uses this
            // same 50 to map remaining time to progress.
            if (MgbWarning.active() && warning > 0f && warning <= 50f) bombs(pose, buffer, camera, warning);
            if (MgbEffects.active()) {
                float age = MgbEffects.age(partial);
                // The fireball fades out over the final 65 units of the effect. For example, 30
                // units before DURATION the alpha is 30/65 ≈ 0.46.
                float alpha = Mth.clamp((MgbEffects.DURATION - age) / 65f, 0f, 1f);
                // Sixteen-bit sprite sheet of 32 frames in 8 columns by 4 rows, each frame lasting
                // 5 units and holding on frame 31. For example, age 57 gives frame 11, so u = 3/8
                // and v = 1/4.
                int frame = Math.min(31, (int) (age / 5f));
                float u = (frame % 8) / 8f;
                float v = (frame / 8) / 4f;
                Vec3 center = MgbEffects.center();
                // Grows from 18 to 104 blocks over the first 60 units. At age 30 it is 18 + 0.5 ×
                // 86 = 61.
                float size = 18f + Mth.clamp(age / 60f, 0f, 1f) * 86f;
                // Raising the centre by half the height minus 2 puts the bottom edge 2 blocks
                // below the blast centre. The pyro and emission quads share size and frame, so the
                // glow lines up exactly with the fire.
                billboard(pose, buffer, camera, center.add(0, size * .5 - 2, 0), size * 1.1f, size,
                        u, v, .125f, .25f, alpha, PYRO, false, 0xFFFFFF);
                billboard(pose, buffer, camera, center.add(0, size * .5 - 2, 0), size * 1.1f, size,
                        u, v, .125f, .25f, alpha * .9f, EMISSION, true, 0xFFFFFF);
                if (age >= 8f && age < 140f) {
                    float spread = (age - 8f) * 2.6f;
                    // Dust opacity stays at 0.33 until age 45, then falls linearly to 0 at age
                    // 140, which is also where the ring stops being drawn.
                    float dust = Mth.clamp(1f - (age - 45f) / 95f, 0f, 1f) * .33f;
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI * 2 / 24;
                        // The 24 puffs sit evenly on a circle whose radius grows by 2.6 blocks per
                        // unit after age 8. sin(i × 2.3) staggers their heights between 2 and 6
                        // blocks above the centre.
                        Vec3 p = center.add(Math.cos(a) * spread, 4 + Math.sin(i * 2.3) * 2, Math.sin(a) * spread);
                        billboard(pose, buffer, camera, p, 18 + age * .22f, 12 + age * .12f,
                                0, 0, 1, 1, dust, DUST, false, 0xB2A18A);
                    }
                }
            }
        } finally {
            // The nested finally pops the model-view matrix and restores the shader colour even if
            // the final flush throws.
            try { buffer.endBatch(); } finally {
                models.popMatrix(); RenderSystem.applyModelViewMatrix();
                RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            }
        }
    }

    /**
     * Draws nothing when the mgb_bomb model is not loaded. Positions are made relative to the
     * camera because the pose starts from identity under the event's view matrix.
     */
    private static void bombs(PoseStack pose, MultiBufferSource buffer,
                              Vec3 camera, float remaining) {
        ImportedCastModel model = ImportedCastModel.get("mgb_bomb");
        if (model == null) return;
        // Progress runs from 0 at 50 units remaining to 1 at 0.
        float progress = 1f - remaining / 50f;
        Vec3 center = MgbWarning.center();
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2 / 7;
            double radius = i == 0 ? 0 : 24;
            // Bomb 0 sits at the centre, and the other six sit on a 24-block circle. All of them
            // drift 16 blocks along x toward their final spot. Height falls from 145 + 1.4i to 5 +
            // 1.4i, and the 1.25 power makes the drop speed up near the end.
            Vec3 at = center.add(Math.cos(angle) * radius + (1f - progress) * 16,
                    5 + (1 - Math.pow(progress, 1.25)) * 140 + i * 1.4,
                    Math.sin(angle) * radius);
            pose.pushPose();
            pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
            pose.mulPose(Axis.XP.rotationDegrees(-90));
            model.render(pose, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, Map.of());
            pose.popPose();
        }
    }

    private static void billboard(PoseStack pose, MultiBufferSource buffer, Vec3 camera,
                                  Vec3 at, float width, float height, float u, float v,
                                  float uw, float vh, float alpha, ResourceLocation texture,
                                  boolean emissive, int rgb) {
        // A fully faded quad is skipped before a buffer is fetched.
        if (alpha <= 0) return;
        pose.pushPose();
        pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
        // Yaw only, so quads turn about the vertical axis toward the camera and stay upright
        // instead of tilting with the view pitch.
        float yaw = (float) Math.atan2(camera.x - at.x, camera.z - at.z);
        pose.mulPose(Axis.YP.rotation(yaw));
        VertexConsumer out = buffer.getBuffer(emissive
                ? RenderType.entityTranslucentEmissive(texture, false)
                : RenderType.entityTranslucent(texture));
        // Packs ARGB with alpha in the top byte, so rgb must fit in the low 24 bits.
        int tint = (Math.round(Mth.clamp(alpha, 0f, 1f) * 255) << 24) | rgb;
        // Bottom corners take v + vh because texture v increases downward.
        vertex(out, pose, -width/2, -height/2, u, v+vh, tint);
        vertex(out, pose, width/2, -height/2, u+uw, v+vh, tint);
        vertex(out, pose, width/2, height/2, u+uw, v, tint);
        vertex(out, pose, -width/2, height/2, u, v, tint);
        pose.popPose();
    }

    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y,
                               float u, float v, int color) {
        // Full brightness and a +Z normal in the quad's own space, so the quads ignore world
        // lighting.
        out.addVertex(pose.last().pose(), x, y, 0).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose.last(), 0, 0, 1);
    }
}
