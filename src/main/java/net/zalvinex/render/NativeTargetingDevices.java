/*
 * Renders the designator items with imported cast models in place of the normal item model. The
 * model id comes from the stack's Reward custom-data string plus a first-person suffix. A
 * lower-detail variant is chosen during a shadow pass or by distance, and third-person poses are
 * offset to the model's grip bone. Both entry points return false when no model applies, leaving
 * rendering to the caller.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Vector3f;

public final class NativeTargetingDevices {
  private NativeTargetingDevices() {
  }

  /**
   * Only the reward "mortar_strike" picks the mortar designator; any other value, including an
   * absent tag, picks the precision one. First-person views append "_vm".
   */
  private static String id(ItemStack stack, boolean firstPerson) {
    String reward = stack.getOrDefault(
            DataComponents.CUSTOM_DATA,
            CustomData.EMPTY)
        .copyTag().getString("Reward");
    String item = reward.equals("mortar_strike")
        ? "designator_mortar"
        : "designator_precision";
    return item + (firstPerson ? "_vm" : "");
  }

  public static boolean renderItem(
      ItemStack stack, ItemDisplayContext display, PoseStack pose,
      MultiBufferSource buffers, int light, int overlay) {
    // Inventory and other GUI views are left to the caller.
    if (display == ItemDisplayContext.GUI) return false;
    boolean first = display.firstPerson();
    String base = id(stack, first);
    ImportedCastModel model = ImportedCastModel.get(base);
    if (model == null) return false;
    String tier = "";
    // Shadow passes always use a reduced tier. Otherwise non-first-person views pick one by
    // distance of the pose origin: at least 20 gives _lod2, at least 6 gives _lod1, so 10 gives
    // _lod1. NONE keeps full detail.
    if (OptionalShaderCompat.shadowPass()) tier = first ? "_lod1" : "_lod3";
    else if (!first && display != ItemDisplayContext.NONE) {
      float distance = pose.last().pose().getTranslation(new Vector3f()).length();
      if (distance >= 20f) tier = "_lod2";
      else if (distance >= 6f) tier = "_lod1";
    }
    if (!tier.isEmpty()) {
      ImportedCastModel lod = ImportedCastModel.get(base + tier);
      // A missing tier model falls back to the base model.
      if (lod != null) model = lod;
    }
    pose.pushPose();
    try {
      // Moves to the centre of the item's unit cube before any grip offset.
      pose.translate(0.5d, 0.5d, 0.5d);
      boolean thirdPerson = display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
          || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
      if (thirdPerson) attachToHand(
          model, display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND, pose);
      model.render(pose, buffers, light, overlay, java.util.Map.of());
    } finally {
      pose.popPose();
    }
    return true;
  }

  private static void attachToHand(ImportedCastModel model, boolean left, PoseStack pose) {
    String grip = left ? "tag_ik_loc_le" : "tag_ik_loc_ri";
    // Fall back to the right-hand tag when the requested one is missing.
    ImportedCastModel.Bone handle = model.bindBones().stream()
        .filter(candidate -> candidate.name().equals(grip))
        .findFirst()
        .orElseGet(() -> model.bindBones().stream()
            .filter(candidate -> candidate.name().equals("tag_ik_loc_ri"))
            .findFirst().orElse(null));
    // Without either grip bone, the model stays centred.
    if (handle == null) return;
    Vector3f local = new Vector3f(handle.worldPosition()).sub(model.sourceOrigin());
    float units = model.sourceUnitScale();
    // Source axes are remapped: x becomes z, y becomes x and z becomes negated y, each multiplied
    // by the unit scale.
    pose.translate(local.y * units, -local.z * units, local.x * units);
  }

  /**
   * First-person path with no distance tier and no grip offset, used with the caller's pose as
   * given.
   */
  public static boolean renderFirstPerson(
      ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    ImportedCastModel model = ImportedCastModel.get(id(stack, true));
    if (model == null) return false;
    model.render(pose, buffers, light, overlay, java.util.Map.of());
    return true;
  }
}
