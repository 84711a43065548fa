/*
 * Supplies the humanoid armour model for each equipment slot, showing only the parts that slot
 * covers. The two models are built once per instance and shared, so each forSlot call rewrites
 * their part visibility and the returned model should be used before the next call.
 */
package net.zalvinex.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** Bulky armour for the juggernaut kit; blank where the imported juggernaut mesh is drawn instead. */
public final class JuggernautArmorModel {
    /**
     * Both use a 64 by 32 texture layout; the outer model is inflated by 1.25 and the inner one by
     * 0.75.
     */
    private final HumanoidModel<LivingEntity> outer = model(1.25F);
    private final HumanoidModel<LivingEntity> inner = model(0.75F);

    private static HumanoidModel<LivingEntity> model(float grow) {
        return new HumanoidModel<>(LayerDefinition.create(
                HumanoidModel.createMesh(new CubeDeformation(grow), 0.0F), 64, 32).bakeRoot());
    }

    public HumanoidModel<?> forSlot(EquipmentSlot slot) {
        // Only LEGS takes the inner model; every other slot gets the outer one.
        HumanoidModel<LivingEntity> model = slot == EquipmentSlot.LEGS ? inner : outer;
        // OriginalJuggernautLayer draws the imported mesh; the cube armour only stands in while it is absent.
        boolean cubes = ImportedCastModel.get("jugger22_chest_base") == null;
        // Once the imported chest mesh is loaded, every part is hidden and the returned model
        // draws nothing. Otherwise, for example, CHEST shows the body and both arms, and LEGS
        // shows the body and both legs of the inner model.
        model.head.visible = cubes && slot == EquipmentSlot.HEAD;
        model.hat.visible = cubes && slot == EquipmentSlot.HEAD;
        model.body.visible = cubes && (slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS);
        model.rightArm.visible = cubes && slot == EquipmentSlot.CHEST;
        model.leftArm.visible = cubes && slot == EquipmentSlot.CHEST;
        model.rightLeg.visible = cubes && (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET);
        model.leftLeg.visible = cubes && (slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET);
        return model;
    }
}
