/*
 * Picks a detail tier for models drawn in the world, where 0 is the nearest and most detailed.
 * Shadow passes always get 2, a shader pack allows up to 2, and plain rendering stops at 1.
 */
package net.zalvinex.render;

import net.zalvinex.render.compat.OptionalShaderCompat;

public final class ImportedModelQuality {
	private ImportedModelQuality() {}

	static int worldTier(double distanceSquared, boolean ground) {
		if (OptionalShaderCompat.shadowPass()) {
			return 2;
		}
		if (OptionalShaderCompat.shaderPackActive()) {
			int high = ground ? 36 : 112;
			int medium = ground ? 10 : 32;
			return distanceSquared >= high * high ? 2 : distanceSquared >= medium * medium ? 1 : 0;
		}
		int medium = ground ? 18 : 48;
		return distanceSquared >= medium * medium ? 1 : 0;
	}
}
