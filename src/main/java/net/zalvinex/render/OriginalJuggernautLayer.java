/*
 * Render layer that draws an imported juggernaut armour mesh on a humanoid entity, for each armour
 * slot holding the matching kit item. It draws nothing for invisible entities, or when the chest
 * mesh asset is not loaded. The parent model's current part rotations and pivots are turned into
 * matrices keyed by names such as mc_body, and each mesh receives them to follow the animated
 * body. Beyond 24 blocks from the camera, only base, head and helmet pieces are drawn, and base
 * pieces are swapped for their lod meshes.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.zalvinex.killstreaks.ArmorKit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class OriginalJuggernautLayer extends RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> {
    /**
     * Fixed rotation built from a signed permutation matrix with determinant 1. MODEL_TO_SOURCE is
     * its conjugate, which for a unit quaternion is its inverse.
     */
    private static final Quaternionf SOURCE_TO_MODEL = new Matrix4f()
                    .m00(0).m01(0).m02(-1)
                    .m10(1).m11(0).m12(0)
                    .m20(0).m21(-1).m22(0)
                    .getNormalizedRotation(new Quaternionf());
    private static final Quaternionf MODEL_TO_SOURCE = new Quaternionf(SOURCE_TO_MODEL).conjugate();
    /**
     * Mesh ids per slot. A slot's ids are drawn only while that slot holds its kit item, and
     * jugger_ is renamed to jugger22_ at lookup.
     */
    private static final Map<EquipmentSlot, String[]> PARTS = Map.of(
                    EquipmentSlot.HEAD, new String[] {"jugger_head", "jugger_helmet"},
                    EquipmentSlot.CHEST, new String[] {"jugger_chest_base", "jugger_backpack",
                                    "jugger_neckguard", "jugger_shoulder_left", "jugger_shoulder_right",
                                    "jugger_forearm_left", "jugger_forearm_right"},
                    EquipmentSlot.LEGS, new String[] {"jugger_legs_base", "jugger_thigh_left",
                                    "jugger_thigh_right", "jugger_qamis"},
                    EquipmentSlot.FEET, new String[] {"jugger_boots_base"}
    );

    public OriginalJuggernautLayer(RenderLayerParent<LivingEntity, HumanoidModel<LivingEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       LivingEntity entity, float swing, float amount, float partial,
                       float age, float headYaw, float headPitch) {
        boolean equipped = false;
        // Loops over every slot only to learn whether any kit piece is worn at all.
        for (EquipmentSlot slot : PARTS.keySet()) {
            if (wearing(entity, slot)) {
                equipped = true;
            }
        }

        if (!equipped || ImportedCastModel.get("jugger22_chest_base") == null || entity.isInvisible()) {
            return;
        }

        Map<String, Matrix4f> blockPose = blockPose(getParentModel());
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        // Compares the squared distance with 24², which avoids a square root.
        boolean distant = viewer != null && viewer.distanceToSqr(entity) > 24.0 * 24.0;
        pose.pushPose();
        // Offsets by 1.501 on Y and negates X and Y, so the meshes draw in this flipped frame. The
        // pushPose and popPose pair keeps the change from reaching later layers.
        pose.translate(0.0, 1.501, 0.0);
        pose.scale(-1.0F, -1.0F, 1.0F);
        for (Map.Entry<EquipmentSlot, String[]> entry : PARTS.entrySet()) {
            if (!wearing(entity, entry.getKey())) {
                continue;
            }

            for (String id : entry.getValue()) {
                // At distance, only ids ending in _base plus the head and helmet pieces are kept.
                if (distant && !id.endsWith("_base") && !id.equals("jugger_helmet")
                                && !id.equals("jugger_head")) {
                    continue;
                }
                String fitted = id.replace("jugger_", "jugger22_");
                ImportedCastModel mesh = ImportedCastModel.get(
                                distant ? fitted.replace("_base", "_lod") : fitted);
                if (mesh != null) {
                    mesh.renderScene(pose, buffers, light, OverlayTexture.NO_OVERLAY, blockPose);
                }
            }
        }

        pose.popPose();
    }

    private static boolean wearing(LivingEntity entity, EquipmentSlot slot) {
        // Slots other than the four armour slots map to null and never count as worn.
        Item expected = switch (slot) {
            case HEAD -> ArmorKit.HELMET.get();
            case CHEST -> ArmorKit.CHEST.get();
            case LEGS -> ArmorKit.LEGS.get();
            case FEET -> ArmorKit.BOOTS.get();
            default -> null;
        };
        return expected != null && entity.getItemBySlot(slot).is(expected);
    }

    private static Quaternionf sourceRotation(ModelPart part) {
        // Builds the part's rotation from its Euler angles in Z, Y, X order. It then conjugates
        // that rotation by the fixed remap, so the same rotation is expressed in the other axis
        // set.
        Quaternionf model = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
        return new Quaternionf(MODEL_TO_SOURCE).mul(model).mul(SOURCE_TO_MODEL).normalize();
    }

    private static Map<String, Matrix4f> blockPose(HumanoidModel<?> model) {
        // Builds six named matrices from the parent model's pose as it stands when this layer
        // runs.
        return Map.of(
                        "mc_body", partPose(model.body), "mc_head", partPose(model.head),
                        "mc_left_arm", partPose(model.leftArm), "mc_right_arm", partPose(model.rightArm),
                        "mc_left_leg", partPose(model.leftLeg), "mc_right_leg", partPose(model.rightLeg));
    }

    /**
     * Translation is applied before rotation, so the resulting matrix rotates about the mapped
     * pivot.
     */
    private static Matrix4f partPose(ModelPart part) {
        // Vanilla part pivot mapped into the source model's axes and scale
        return new Matrix4f()
                        .translation(-part.z * 6.25F, part.x * 6.25F, 150.1F - part.y * 6.25F)
                        .rotate(sourceRotation(part));
    }
}
