/*
 * Draws tactical units of the rocket kind and returns false for every other kind. At stage 10 an
 * imported model is chosen by camera distance, with the coarsest level forced during a shadow pass
 * and a fallback to the base name. If none is found, or at any other stage, two box models built
 * once on first use are drawn instead, with the shell at stage 8 and the rocket otherwise.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class StreakProjectileModels {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "zalvinex", "textures/entity/tactical_atlas.png");
    /**
     * Both are built together in load, so a non-null shell means the rocket exists too.
     */
    private static ModelPart shell;
    private static ModelPart rocket;

    private StreakProjectileModels() {
    }

    /**
     * material picks a 128-pixel cell in a four-column grid of the 512 atlas; material 9 maps to
     * offset (128, 256).
     */
    private static void box(PartDefinition root, String name, int material,
            float x, float y, float z, float w, float h, float d) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(material % 4 * 128, material / 4 * 128)
                        .addBox(x, y, z, w, h, d),
                PartPose.ZERO);
    }

    private static void load() {
        if (shell != null) {
            return;
        }

        MeshDefinition shellMesh = new MeshDefinition();
        PartDefinition shellRoot = shellMesh.getRoot();
        // Shell parts lie along z with the nose toward −z, from the tip at −6.8 to the base ending
        // at 4.3.
        box(shellRoot, "steel_body", 9, -0.84F, -0.84F, -4.0F, 1.68F, 1.68F, 8.0F);
        box(shellRoot, "copper_band", 4, -0.89F, -0.89F, 2.1F, 1.78F, 1.78F, 0.55F);
        box(shellRoot, "nose", 1, -0.58F, -0.58F, -5.9F, 1.16F, 1.16F, 1.9F);
        box(shellRoot, "tip", 1, -0.28F, -0.28F, -6.8F, 0.56F, 0.56F, 0.9F);
        box(shellRoot, "base", 9, -0.78F, -0.78F, 4.0F, 1.56F, 1.56F, 0.30F);
        shell = LayerDefinition.create(shellMesh, 512, 512).bakeRoot();

        MeshDefinition rocketMesh = new MeshDefinition();
        PartDefinition rocketRoot = rocketMesh.getRoot();
        // The rocket spans about −19 to 13.8 on z, with crossed fins at 7 to 12.
        box(rocketRoot, "rocket_body", 8, -0.95F, -0.95F, -10.0F, 1.9F, 1.9F, 22.0F);
        box(rocketRoot, "warhead", 0, -1.05F, -1.05F, -15.0F, 2.1F, 2.1F, 5.0F);
        box(rocketRoot, "nose", 1, -0.7F, -0.7F, -18.0F, 1.4F, 1.4F, 3.0F);
        box(rocketRoot, "tip", 1, -0.3F, -0.3F, -19.0F, 0.6F, 0.6F, 1.0F);
        box(rocketRoot, "motor", 9, -0.8F, -0.8F, 12.0F, 1.6F, 1.6F, 1.8F);
        box(rocketRoot, "fins_vertical", 1, -0.16F, -2.9F, 7.0F, 0.32F, 5.8F, 5.0F);
        box(rocketRoot, "fins_horizontal", 1, -2.9F, -0.16F, 7.0F, 5.8F, 0.32F, 5.0F);
        rocket = LayerDefinition.create(rocketMesh, 512, 512).bakeRoot();
    }

    public static boolean render(TacticalUnitEntity unit, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (unit.kind() != TacticalUnitEntity.Kind.ROCKET) {
            return false;
        }

        if (unit.stage() == 10) {
            double distance = Minecraft.getInstance().gameRenderer.getMainCamera()
                    .getPosition().distanceToSqr(unit.position());
            // Squared distances are compared with squared thresholds; at 30 blocks, 900 falls
            // between 576 and 2304, giving lod 1 and "vtol_rocket_lod1".
            int lod = OptionalShaderCompat.shadowPass() ? 4
                    : distance < 24.0 * 24.0 ? 0 : distance < 48.0 * 48.0 ? 1
                    : distance < 96.0 * 96.0 ? 2 : distance < 160.0 * 160.0 ? 3 : 4;
            ImportedCastModel nativeMissile = ImportedCastModel.get(lod == 0
                    ? "vtol_rocket" : "vtol_rocket_lod" + lod);
            if (nativeMissile == null) {
                nativeMissile = ImportedCastModel.get("vtol_rocket");
            }
            if (nativeMissile != null) {
                pose.pushPose();
                try {
                    // Yaw is 180 minus the interpolated yaw and pitch is negated, then the
                    // imported model is scaled by 2.54.
                    pose.mulPose(Axis.YP.rotationDegrees(180.0F
                            - Mth.rotLerp(partialTick, unit.yRotO, unit.getYRot())));
                    pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick,
                            unit.xRotO, unit.getXRot())));
                    pose.scale(2.54F, 2.54F, 2.54F);
                    nativeMissile.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, Map.of());
                } finally {
                    pose.popPose();
                }
                return true;
            }
        }

        // Box path: reached for stages other than 10 or when no imported model was found.
        load();
        pose.pushPose();
        try {
            pose.mulPose(Axis.YP.rotationDegrees(180.0F
                    - Mth.rotLerp(partialTick, unit.yRotO, unit.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick,
                    unit.xRotO, unit.getXRot())));
            // An extra 180° roll applies to the box models only.
            pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
            (unit.stage() == 8 ? shell : rocket)
                    .render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                            light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        } finally {
            pose.popPose();
        }
        return true;
    }
}
