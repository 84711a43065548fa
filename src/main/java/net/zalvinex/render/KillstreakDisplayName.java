/*
 * Returns the translated name for this mod's id and the mod's own display name for any other mod.
 */
package net.zalvinex.render;

import net.minecraft.client.resources.language.I18n;
import net.neoforged.neoforgespi.language.IModInfo;

public final class KillstreakDisplayName {
	private KillstreakDisplayName() {}

	public static String forMod(final IModInfo info) {
		return "zalvinex".equals(info.getModId())
			? I18n.get("mod.zalvinex.name")
			: info.getDisplayName();
	}
}
