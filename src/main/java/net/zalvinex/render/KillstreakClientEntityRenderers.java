/*
 * Registers this mod's client rendering on the mod event bus: model layer definitions and
 * renderers for three entity types, custom item renderers for the equipment items, a hand
 * transform for the minigun, the armor model for the four armor kit pieces, and extra render
 * layers added to living-entity and player renderers. Item extensions build their renderer or
 * model lazily on first use and keep that one instance afterwards.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.killstreaks.ArmorKit;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "zalvinex", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KillstreakClientEntityRenderers {
	private KillstreakClientEntityRenderers() {}

	@SubscribeEvent
	public static void registerLayers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
		// Each layer location is paired with the factory that builds its mesh, which the entity
		// renderers registered below use for their models.
		event.registerLayerDefinition(TacticalUnitModel.LAYER, TacticalUnitModel::layer);
		event.registerLayerDefinition(WheelsonModel.LAYER_LOCATION, WheelsonModel::createBodyLayer);
		event.registerLayerDefinition(SupportHelicopterModel.LAYER_LOCATION, SupportHelicopterModel::createBodyLayer);
	}

	@SubscribeEvent
	public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(ZalvinexMod.TACTICAL_UNIT.get(), TacticalUnitRenderer::new);
		event.registerEntityRenderer(ZalvinexMod.WHEELSON.get(), WheelsonRenderer::new);
		event.registerEntityRenderer(ZalvinexMod.SUPPORT_HELICOPTER.get(), SupportHelicopterRenderer::new);
	}

	@SubscribeEvent
	public static void extensions(final RegisterClientExtensionsEvent event) {
		// The two strings are passed to ImportedEquipmentItemRenderer in order: the model name
		// first, then the icon name.
		originalItem(event, ZalvinexMod.CONTROLLER.get(), "tablet_uav", "killstreak_controller");
		originalItem(event, ZalvinexMod.WHEELSON_CONTROLLER.get(), "tablet_wheelson", "wheelson_controller");
		originalItem(event, ZalvinexMod.SENTRY_GUN.get(), "item_sentry", "sentry_gun");
		originalItem(event, ZalvinexMod.DROP_MARKER.get(), "drop_marker", "drop_marker");
		originalItem(event, ZalvinexMod.DESIGNATOR.get(), "designator_precision", "designator");
		originalItem(event, ZalvinexMod.CLUSTER_MINE.get(), "cluster_mine", "cluster_mine");

		event.registerItem(new IClientItemExtensions() {
			// Created on the first getCustomRenderer call and reused for every later call on this
			// extension.
			private MinigunItemRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) renderer = new MinigunItemRenderer();
				return renderer;
			}

			@Override
			public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
					ItemStack stack, float partial, float equip, float swing) {
				// The sign mirrors the sideways offset, +0.43 for the right arm and -0.43 for the
				// left; the height drops with equip progress, from -0.64 at equip 0 to -1.14 at
				// equip 1.
				float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
				pose.translate(sign * 0.43, -0.64 - equip * 0.5, -0.92);
				// Returning true tells NeoForge this method has applied the hand transform itself,
				// so the default transform is not applied.
				return true;
			}
		}, ZalvinexMod.M134_MINIGUN.get());

		event.registerItem(new IClientItemExtensions() {
			// One armor model serves all four armor pieces; forSlot picks the part for the slot,
			// and the original model passed in is not used.
			private JuggernautArmorModel model;

			@Override
			public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack stack,
					EquipmentSlot slot, HumanoidModel<?> original) {
				if (model == null) model = new JuggernautArmorModel();
				return model.forSlot(slot);
			}
		}, ArmorKit.HELMET.get(), ArmorKit.CHEST.get(), ArmorKit.LEGS.get(), ArmorKit.BOOTS.get());
	}

	/**
	 * Each call registers its own extension, so every item gets a separate lazily built renderer
	 * keyed by its model and icon names.
	 */
	private static void originalItem(final RegisterClientExtensionsEvent event, final Item item,
			final String model, final String icon) {
		event.registerItem(new IClientItemExtensions() {
			private ImportedEquipmentItemRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null) renderer = new ImportedEquipmentItemRenderer(model, icon);
				return renderer;
			}
		}, item);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@SubscribeEvent
	public static void thermalLayers(final EntityRenderersEvent.AddLayers event) {
		// The raw casts let layers be added to renderers whose generic entity and model types are
		// not known here.
		for (final EntityType<?> type : event.getEntityTypes()) {
			final EntityRenderer<?> renderer = event.getRenderer((EntityType) type);
			if (renderer instanceof LivingEntityRenderer living) {
				living.addLayer(new ThermalLayer<>((RenderLayerParent) living));
				// The thermal layer goes on every living renderer, the juggernaut layer only on
				// those whose model is a HumanoidModel.
				if (living.getModel() instanceof HumanoidModel) {
					living.addLayer(new OriginalJuggernautLayer((RenderLayerParent) living));
				}
			}
		}
		// Player renderers are reached per skin model through getSkins, and they get the same two
		// layers under the same checks.
		for (final PlayerSkin.Model skin : event.getSkins()) {
			final EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof LivingEntityRenderer living) {
				living.addLayer(new ThermalLayer<>((RenderLayerParent) living));
				if (living.getModel() instanceof HumanoidModel) {
					living.addLayer(new OriginalJuggernautLayer((RenderLayerParent) living));
				}
			}
		}
	}
}
