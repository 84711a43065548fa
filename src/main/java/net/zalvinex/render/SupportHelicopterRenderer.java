/*
 * Draws support helicopter entities with SupportHelicopterModel and a single texture, using a
 * shadow radius of 1, and shrinks bomb-drone variants to 48% size.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.zalvinex.killstreaks.SupportHelicopterEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class SupportHelicopterRenderer extends MobRenderer<SupportHelicopterEntity, SupportHelicopterModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "zalvinex", "textures/entity/support_helicopter.png");

    public SupportHelicopterRenderer(EntityRendererProvider.Context context) {
        super(context, new SupportHelicopterModel(context.bakeLayer(SupportHelicopterModel.LAYER_LOCATION)), 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(SupportHelicopterEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(SupportHelicopterEntity entity, PoseStack poseStack, float partialTickTime) {
        // Other helicopters keep the default scale.
        if (entity.isBombDrone()) {
            poseStack.scale(0.48F, 0.48F, 0.48F);
        }
    }
}
