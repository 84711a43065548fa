/*
 * Renders the wheeled mob with one fixed texture and a model baked from its layer location,
 * passing a 0.6 shadow radius to the base mob renderer, which does the rest.
 */
package net.zalvinex.render;

import net.zalvinex.killstreaks.WheelsonEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class WheelsonRenderer extends MobRenderer<WheelsonEntity, WheelsonModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex",
            "textures/entity/wheelson.png");

    public WheelsonRenderer(EntityRendererProvider.Context context) {
        super(context, new WheelsonModel(context.bakeLayer(WheelsonModel.LAYER_LOCATION)), 0.6F);
    }

    @Override
    public ResourceLocation getTextureLocation(WheelsonEntity entity) {
        return TEXTURE;
    }
}
