/*
 * Builds and animates the wheelson's client model. createBodyLayer lays out a body, a turret with
 * a forward barrel and four wheels on a 64x64 texture. The constructor finds those parts again by
 * name in the baked root. Each frame, setupAnim turns the turret and spins the wheels, and
 * renderToBuffer draws the root with all its children.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.zalvinex.killstreaks.WheelsonEntity;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class WheelsonModel extends EntityModel<WheelsonEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "wheelson"), "main");
    /**
     * The order matters because createBodyLayer derives position and texture from the index: even
     * indexes go on the +x side, indexes 0 and 1 go at the front (z -4.5), and the texture row
     * comes from i / 2. The constructor then looks each part up by the same name.
     */
    private static final String[] WHEELS = {"front_left_wheel", "front_right_wheel", "back_left_wheel",
            "back_right_wheel"};
    private final ModelPart root;
    private final ModelPart turret;
    private final ModelPart[] wheels = new ModelPart[WHEELS.length];

    public WheelsonModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        turret = root.getChild("turret");
        for (int i = 0; i < WHEELS.length; i++) {
            wheels[i] = root.getChild(WHEELS[i]);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Model y grows downward, so the body's box runs from 19 - 3 = 16 to 21, and its top at 16
        // is where the turret's pivot sits.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -3.0F, -7.0F, 10.0F, 5.0F, 14.0F),
                PartPose.offset(0.0F, 19.0F, 0.0F));
        root.addOrReplaceChild("turret", CubeListBuilder.create()
                        .texOffs(0, 19).addBox(-3.0F, -3.0F, -3.0F, 6.0F, 3.0F, 6.0F)
                        .texOffs(24, 19).addBox(-1.0F, -2.5F, -10.0F, 2.0F, 2.0F, 7.0F),
                PartPose.offset(0.0F, 16.0F, 0.0F));
        for (int i = 0; i < WHEELS.length; i++) {
            // For i = 3 (back_right_wheel): x is -6, z is 4.5 and the texture row is 28 + 8 = 36.
            // Each wheel spans y 18 to 24 about its pivot at 21.
            root.addOrReplaceChild(WHEELS[i], CubeListBuilder.create()
                            .texOffs(0, 28 + (i / 2) * 8).addBox(-1.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F),
                    PartPose.offset(i % 2 == 0 ? 6.0F : -6.0F, 21.0F, i < 2 ? -4.5F : 4.5F));
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(WheelsonEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float headYaw, float headPitch) {
        turret.yRot = headYaw * Mth.DEG_TO_RAD;
        for (ModelPart wheel : wheels) {
            // All four wheels take the same angle, 1.2 radians per unit of limb swing, so they
            // turn only as the entity moves.
            wheel.xRot = limbSwing * 1.2F;
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer,
            int packedLight, int packedOverlay, int color) {
        root.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
