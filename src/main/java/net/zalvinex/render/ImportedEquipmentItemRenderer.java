/*
 * Draws an equipment item either as an imported 3D model or, when no model is used, as a flat
 * textured square. The model id given at construction is first turned into a variant that depends
 * on the display context and on the stack's custom-data "Reward" string. GUI rendering never loads
 * a model, so inventory slots always take the flat path, with a streak icon for three ids. For
 * designator_precision, NativeTargetingDevices is tried first, and a true result from it ends
 * rendering.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.render.tablet.TabletScreens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ImportedEquipmentItemRenderer extends BlockEntityWithoutLevelRenderer {
	private final String modelId;
	private final ResourceLocation icon;

	public ImportedEquipmentItemRenderer(String modelId, String itemId) {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
		this.modelId = modelId;
		// The default flat texture is built from itemId. It is used whenever no model is drawn and
		// no GUI streak icon replaces it.
		this.icon = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/item/" + itemId + ".png");
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
			int light, int overlay) {
		// A false result from the native renderer falls through to the imported-model path below.
		if (modelId.equals("designator_precision") && NativeTargetingDevices.renderItem(stack, context, pose,
				buffers, light, overlay)) {
			return;
		}
		// cluster_mine is always swapped for a first-person or an item variant; every other id
		// keeps modelId at this step.
		String actualModelId = modelId.equals("cluster_mine")
				? (context.firstPerson() ? "cluster21_vm" : "cluster21_item") : modelId;
		if (modelId.equals("drop_marker") && context.firstPerson()) {
			actualModelId = "drop_marker_vm";
		}
		// A designator whose stack reward is mortar_strike uses the mortar model. This is checked
		// after the first-person checks, but only designator_precision reaches it, so the results
		// never conflict.
		if (modelId.equals("designator_precision")
				&& stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("Reward")
						.equals("mortar_strike")) {
			actualModelId = "designator_mortar";
		}
		// Only tablet_wheelson passes material texture overrides to model.render; every other id
		// passes an empty map.
		Map<String, ResourceLocation> materials = modelId.equals("tablet_wheelson")
				? TabletScreens.materialTextures("wheelson_hs") : Map.of();
		// GUI forces the flat icon. A null result from ImportedCastModel.get leads to the same
		// icon in any other context.
		ImportedCastModel model = context == ItemDisplayContext.GUI ? null : ImportedCastModel.get(actualModelId);
		// A "_lod_near" variant is preferred when one is registered; for example, "drop_marker_vm"
		// becomes "drop_marker_vm_lod_near".
		if (model != null && (actualModelId.equals("cluster_mine") || actualModelId.equals("drop_marker_vm"))) {
			ImportedCastModel near = ImportedCastModel.get(actualModelId + "_lod_near");
			if (near != null) {
				model = near;
			}
		}
		if (model == null) {
			ResourceLocation texture = icon;
			if (context == ItemDisplayContext.GUI
					&& (modelId.equals("drop_marker") || modelId.equals("cluster_mine")
							|| modelId.equals("designator_precision"))) {
				String fallback = modelId.equals("drop_marker") ? "care_package"
						: modelId.equals("cluster_mine") ? "cluster_mine" : "precision_airstrike";
				String rewardId = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
						.copyTag().getString("Reward");
				// A reward that StreakReward.byId does not resolve uses the per-item fallback. For
				// example, a cluster_mine stack with no known reward shows
				// textures/gui/streaks/cluster_mine.png.
				rewardId = StreakReward.byId(rewardId).map(StreakReward::id).orElse(fallback);
				texture = ResourceLocation.fromNamespaceAndPath("zalvinex",
						"textures/gui/streaks/" + rewardId + ".png");
				// The plain precision airstrike icon is replaced by the scope HUD's inventory
				// icon; any other reward keeps its streak texture.
				if (modelId.equals("designator_precision") && rewardId.equals("precision_airstrike")) {
					texture = NativePrecisionScopeHud.inventoryIcon();
				}
			}
			VertexConsumer sprite = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
			// The four calls trace the unit square at z 0.5 in order. v is inverted against y (y 0
			// gives v 1), so the texture appears upright, and full-bright light ignores the light
			// value passed in.
			quad(sprite, pose, 0.0f, 0.0f, 0.0f, 1.0f);
			quad(sprite, pose, 1.0f, 0.0f, 1.0f, 1.0f);
			quad(sprite, pose, 1.0f, 1.0f, 1.0f, 0.0f);
			quad(sprite, pose, 0.0f, 1.0f, 0.0f, 0.0f);
			return;
		}
		pose.pushPose();
		// Moves the origin to the centre of the item's unit cube before drawing. The push/pop pair
		// keeps this shift out of the caller's pose.
		pose.translate(0.5, 0.5, 0.5);
		model.render(pose, buffers, light, overlay, Map.of(), materials);
		pose.popPose();
	}

	/**
	 * Emits a single vertex, so four calls make one quad: opaque white (-1 sets every ARGB bit),
	 * no overlay, full brightness, and a normal facing +Z.
	 */
	private static void quad(VertexConsumer buffer, PoseStack pose, float x, float y, float u, float v) {
		buffer.addVertex(pose.last().pose(), x, y, 0.5f).setColor(-1).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
				.setNormal(pose.last(), 0.0f, 0.0f, 1.0f);
	}
}
