/*
 * Changes two steps of LivingEntityRenderer.render. The buffer source it receives is swapped at
 * the start, so ThermalLayer decides where everything drawn by that call writes. The main model
 * draw is handed to OriginalJuggernautVisibility, which decides whether and how the base model is
 * drawn.
 */
package net.zalvinex.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.zalvinex.render.OriginalJuggernautVisibility;
import net.zalvinex.render.ThermalLayer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Thermal vision's white-hot buffers and the juggernaut's hidden body parts, around a living entity's draw. */
@Mixin(value = LivingEntityRenderer.class, remap = false)
public abstract class LivingEntityRendererMixin {
    /**
     * The full descriptor pins both injections to the render method with exactly this signature.
     */
    private static final String RENDER = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    /**
     * At HEAD with argsOnly, the MultiBufferSource parameter is replaced before the method body
     * reads it; the entity parameter is captured so ThermalLayer can choose per entity.
     */
    @ModifyVariable(method = RENDER, at = @At("HEAD"), argsOnly = true, remap = false, require = 1)
    private MultiBufferSource zalvinex$thermalBuffers(MultiBufferSource buffers, LivingEntity entity) {
        return ThermalLayer.buffers(entity, buffers);
    }

    @Redirect(method = RENDER, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer("
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"), remap = false, require = 1)
    private void zalvinex$juggernautBase(EntityModel<?> model, PoseStack pose, VertexConsumer buffer, int light,
            int overlay, int color, LivingEntity entity) {
        // The original draw is wrapped in a lambda with its original arguments, so renderBase can
        // run it, skip it or draw around it.
        OriginalJuggernautVisibility.renderBase(model, entity,
                () -> model.renderToBuffer(pose, buffer, light, overlay, color));
    }
}
