// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.ItemRenderer (plain, working).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Renders item stacks. Items with a custom renderer (client extensions) are drawn by it; the game's baked
 * item models do not exist in the stand-in, so other items draw nothing.
 */
public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource buffer, Level level, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        BlockEntityWithoutLevelRenderer custom = RegisterClientExtensionsEvent.of(stack.getItem()).getCustomRenderer();
        if (custom != null) {
            poseStack.pushPose();
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            custom.renderByItem(stack, displayContext, poseStack, buffer, packedLight, packedOverlay);
            poseStack.popPose();
        }
    }
}
