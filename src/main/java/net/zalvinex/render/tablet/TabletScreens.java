/*
 * Chooses tablet model ids and material textures for a reward id; rewards not listed share the
 * generic tablet model, and the first-person model is the same for every reward.
 */
package net.zalvinex.render.tablet;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TabletScreens {
	private TabletScreens() {
	}

	public static String modelId(String reward) {
		return switch (reward) {
		case "counter_uav" -> "tablet_counter";
		case "advanced_uav" -> "tablet_advanced";
		case "bomb_drone" -> "tablet_bomb";
		case "sentry_gun" -> "tablet_sentry";
		case "mortar_strike" -> "tablet_mortar";
		case "wheelson_hs" -> "tablet_wheelson";
		// A null reward throws here, as any Java string switch does.
		default -> "scene_tablet";
		};
	}

	public static String firstPersonModelId(String reward) {
		return "scene_tablet_vm";
	}

	public static Map<String, ResourceLocation> materialTextures(String reward) {
		return SceneTabletScreen.materials(reward);
	}
}
