/*
 * Builds and animates a box-model helicopter: a fuselage with nose, tail boom and fin, two skids,
 * a gun, a main rotor and a tail rotor on a 64 by 64 texture. The constructor expects a part tree
 * baked from createBodyLayer, because it looks up the rotor and tail_rotor parts by name.
 * setupAnim spins both rotors from the entity's age, and renderToBuffer draws the whole tree.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.zalvinex.killstreaks.SupportHelicopterEntity;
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

public final class SupportHelicopterModel extends EntityModel<SupportHelicopterEntity> {
    /**
     * Layer key under which createBodyLayer is registered and the renderer bakes the part tree.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "support_helicopter"), "main");
    private final ModelPart root;
    private final ModelPart rotor;
    private final ModelPart tailRotor;

    /**
     * The root must contain children named "rotor" and "tail_rotor", as createBodyLayer creates
     * them.
     */
    public SupportHelicopterModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        rotor = root.getChild("rotor");
        tailRotor = root.getChild("tail_rotor");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Body boxes: fuselage, nose, a boom reaching z = 24 and a tail fin, all offset down 15
        // units.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -4.0F, -9.0F, 10.0F, 8.0F, 18.0F)
                        .texOffs(0, 28).addBox(-4.0F, -3.0F, -12.0F, 8.0F, 5.0F, 5.0F)
                        .texOffs(28, 28).addBox(-1.0F, -1.0F, 8.0F, 2.0F, 2.0F, 16.0F)
                        .texOffs(40, 0).addBox(-1.0F, -5.0F, 21.0F, 2.0F, 6.0F, 3.0F),
                PartPose.offset(0.0F, 15.0F, 0.0F));
        root.addOrReplaceChild("left_skid", CubeListBuilder.create()
                        .texOffs(0, 40).addBox(-0.5F, -0.5F, -11.0F, 1.0F, 1.0F, 22.0F),
                PartPose.offset(-6.0F, 21.0F, 0.0F));
        root.addOrReplaceChild("right_skid", CubeListBuilder.create()
                        .texOffs(0, 44).addBox(-0.5F, -0.5F, -11.0F, 1.0F, 1.0F, 22.0F),
                PartPose.offset(6.0F, 21.0F, 0.0F));
        // Two crossing blades, 30 and 22 units long, seven units above the body pivot.
        root.addOrReplaceChild("rotor", CubeListBuilder.create()
                        .texOffs(0, 48).addBox(-15.0F, -0.5F, -1.5F, 30.0F, 1.0F, 3.0F)
                        .texOffs(0, 52).addBox(-1.5F, -0.5F, -11.0F, 3.0F, 1.0F, 22.0F),
                PartPose.offset(0.0F, 8.0F, 0.0F));
        // Pivot at the end of the boom (z = 24), level with the body.
        root.addOrReplaceChild("tail_rotor", CubeListBuilder.create()
                        .texOffs(40, 48).addBox(-0.5F, -5.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                        .texOffs(44, 48).addBox(-4.0F, -0.5F, -0.5F, 8.0F, 1.0F, 1.0F),
                PartPose.offset(0.0F, 15.0F, 24.0F));
        root.addOrReplaceChild("gun", CubeListBuilder.create()
                        .texOffs(50, 28).addBox(-1.0F, -1.0F, -8.0F, 2.0F, 2.0F, 10.0F),
                PartPose.offset(0.0F, 17.0F, -2.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(SupportHelicopterEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float headYaw, float headPitch) {
        // Angles in radians grow with age: 0.8 per tick is about 7.9 ticks per turn; the tail
        // rotor turns at 1.1 per tick around z.
        rotor.yRot = ageInTicks * 0.8F;
        tailRotor.zRot = ageInTicks * 1.1F;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer,
            int packedLight, int packedOverlay, int color) {
        // Draws every part: body, skids, rotors and gun.
        root.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
