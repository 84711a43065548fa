/*
 * Draws tactical units with one shared model and texture, and adds a full-bright emissive pass on
 * top. Visibility is checked twice. shouldRender hides certain kinds and stages outright, and
 * otherwise widens the frustum test by a per-kind margin. render repeats those hide checks, skips
 * the unit the camera is viewing through (except WHEELSON), and lets two external model renderers
 * try first before falling back to the mob model. Per-kind scaling and an extra pitch for
 * missile-like kinds adjust the pose of that fallback model.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class TacticalUnitRenderer extends MobRenderer<TacticalUnitEntity, TacticalUnitModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/entity/tactical_atlas.png");
    private static final ResourceLocation EMISSIVE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/entity/tactical_lights.png");
    public TacticalUnitRenderer(EntityRendererProvider.Context context) {
        super(context, new TacticalUnitModel(context.bakeLayer(TacticalUnitModel.LAYER)), 0.6F);
        // The layer reuses the parent model's geometry but samples the lights texture through the
        // eyes render type at full brightness, so those texels glow whatever the world light.
        addLayer(new RenderLayer<>(this) {
            @Override public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, TacticalUnitEntity entity,
                    float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                getParentModel().renderToBuffer(poseStack, buffer.getBuffer(RenderType.eyes(EMISSIVE)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            }
        });
    }
    @Override public ResourceLocation getTextureLocation(TacticalUnitEntity entity) { return TEXTURE; }
    /**
     * Hidden states return false before any culling test, so they are never drawn.
     */
    @Override public boolean shouldRender(TacticalUnitEntity entity, Frustum camera, double x, double y, double z) {
        if (entity.hiddenSaePayload() || entity.awaitingVtolEntry() || entity.kind() == TacticalUnitEntity.Kind.COUNTER_UAV
                || entity.kind() == TacticalUnitEntity.Kind.BOMB && entity.stage() <= -3
                || entity.kind() == TacticalUnitEntity.Kind.PRECISION && entity.stage() < 0) return false;
        // Only when the vanilla test fails is the inflated-box test below tried.
        if (super.shouldRender(entity, camera, x, y, z)) return true;
        // Margin in blocks added on every side; a STEALTH unit whose box lies just outside the
        // frustum is still drawn if the view reaches within 28 blocks of it.
        double margin = switch (entity.kind()) {
            case CHOPPER, OVERWATCH, DELIVERY -> 12;
            case GUNSHIP, VTOL, UAV, ADVANCED_UAV, SAE, PRECISION -> 24;
            case STEALTH -> 28;
            case CRATE, JUGG_CRATE -> 14;
            default -> 2;
        };
        return entity.shouldRender(x, y, z) && camera.isVisible(entity.getBoundingBox().inflate(margin));
    }
    @Override public void render(TacticalUnitEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Same hide conditions as shouldRender, repeated so a render call that arrives anyway
        // draws nothing.
        if (entity.hiddenSaePayload() || entity.awaitingVtolEntry() || entity.kind() == TacticalUnitEntity.Kind.COUNTER_UAV
                || entity.kind() == TacticalUnitEntity.Kind.BOMB && entity.stage() <= -3
                || entity.kind() == TacticalUnitEntity.Kind.PRECISION && entity.stage() < 0) return;
        // The unit the camera is attached to is not drawn, so its own model does not block the
        // view; WHEELSON is the one kind still drawn.
        if (Minecraft.getInstance().getCameraEntity() == entity && entity.kind() != TacticalUnitEntity.Kind.WHEELSON) return;
        // Each external renderer returns true once it has drawn the entity, which skips the
        // default model; projectile models are tried before imported units.
        if (StreakProjectileModels.render(entity, partialTick, poseStack, buffer, packedLight)) return;
        if (ImportedUnits.render(entity, partialTick, poseStack, buffer, packedLight)) return;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
    @Override protected float getShadowRadius(TacticalUnitEntity entity) {
        // Hidden payloads and counter-UAVs cast no shadow, matching their render suppression.
        return entity.hiddenSaePayload() || entity.kind() == TacticalUnitEntity.Kind.COUNTER_UAV ? 0 : super.getShadowRadius(entity);
    }
    @Override protected void scale(TacticalUnitEntity entity, PoseStack poseStack, float partialTick) {
        float scale = switch (entity.kind()) {
            case GUNSHIP -> 2.3F;
            case VTOL, CHOPPER, OVERWATCH, DELIVERY -> 1.6F;
            case SAE, PRECISION -> 1.6F;
            case STEALTH -> 2F;
            case BOMB_DRONE -> 0.7F;
            // BOMB size follows its stage: 0.3 at stage 5, 1.4 at stage 4, 1 at any other stage.
            case BOMB -> entity.stage() == 5 ? 0.3F : entity.stage() == 4 ? 1.4F : 1F;
            default -> 1F;
        };
        poseStack.scale(scale, scale, scale);
    }
    @Override protected boolean shouldShowName(TacticalUnitEntity entity) { return false; }
    @Override protected void setupRotations(TacticalUnitEntity entity, PoseStack poseStack, float bob, float yaw,
            float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yaw, partialTick, scale);
        // After the usual body rotation, these kinds are also pitched by their negated X rotation,
        // so the model tilts with the entity's pitch.
        if (entity.kind() == TacticalUnitEntity.Kind.CRUISE || entity.kind() == TacticalUnitEntity.Kind.BOMB || entity.kind() == TacticalUnitEntity.Kind.ROCKET)
            poseStack.mulPose(Axis.XP.rotationDegrees(-entity.getXRot()));
    }
}
