package net.zalvinex.render.tablet;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Tablet LCD material: Minecraft's text shader with the block lightmap, a
 * blurred texture without mipmaps, no transparency and no culling.
 */
public final class TabletDisplayMaterial extends RenderType {
	/**
	 * Creates one render type per texture and reuses it. The texture is blurred and has no
	 * mipmaps.
	 */
	private static final Function<ResourceLocation, RenderType> TYPES = Util
			.memoize(texture -> RenderType.create("zalvinex_tablet_lcd", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
					VertexFormat.Mode.QUADS, 1536, false, false,
					RenderType.CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER)
							.setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
							.setTransparencyState(NO_TRANSPARENCY).setCullState(NO_CULL)
							.setDepthTestState(LEQUAL_DEPTH_TEST).setWriteMaskState(COLOR_DEPTH_WRITE)
							.setLightmapState(LIGHTMAP).createCompositeState(false)));
	private static final int[] HIGHLIGHTS = new int[256];
	static {
		// Peaks up to 96 stay as they are. Above that, the curve approaches 176; for example, a
		// peak of 255 maps to 157.
		for (int peak = 0; peak < 256; peak++)
			HIGHLIGHTS[peak] = peak <= 96 ? peak : (int) Math.round(96 + 80 * (1 - Math.exp(-(peak - 96) / 112.)));
	}

	/**
	 * Never instantiated. The class extends RenderType only to reach its protected render state
	 * fields.
	 */
	private TabletDisplayMaterial() {
		super("unused", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 1536, false,
				false, () -> {
				}, () -> {
				});
	}

	public static RenderType type(ResourceLocation texture) {
		return TYPES.apply(texture);
	}

	/**
	 * Copies the source into the display image. With a shader pack active,
	 * pixels whose brightest channel exceeds 96 are scaled down along a soft
	 * curve so highlights stay below flat white.
	 */
	public static void prepare(NativeImage source, NativeImage display, boolean shaderPack) {
		display.copyFrom(source);
		if (!shaderPack)
			return;
		// Only pixels inside the source's dimensions are adjusted.
		for (int y = 0; y < source.getHeight(); y++)
			for (int x = 0; x < source.getWidth(); x++) {
				int color = source.getPixelRGBA(x, y);
				int red = color & 255, green = color >>> 8 & 255, blue = color >>> 16 & 255;
				int peak = Math.max(red, Math.max(green, blue));
				if (peak <= 96)
					continue;
				int mapped = HIGHLIGHTS[peak];
				// Scales all three channels by mapped / peak, rounding to nearest, so their ratios
				// stay about the same. Alpha is kept.
				red = (red * mapped + peak / 2) / peak;
				green = (green * mapped + peak / 2) / peak;
				blue = (blue * mapped + peak / 2) / peak;
				display.setPixelRGBA(x, y, color & 0xff000000 | blue << 16 | green << 8 | red);
			}
	}
}
