/*
 * Rasterizes shapes, images and bitmap text into a NativeImage entirely on the CPU, with every
 * write funnelled through pixel(), which clips, blends and stores. The clip rectangle is
 * per-canvas state that clip() and unclip() replace, so callers must unclip when done. The glyph
 * table and its loaded flag are static and shared by all canvases; the first text call fills the
 * table from the unifont archive and reset() empties it so the next call reloads.
 */
package net.zalvinex.render.tablet;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.zalvinex.render.NativeSceneUi;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/** Small software compositor for the tablet's low-resolution RGBA atlas. */
public final class TabletCanvas {
	/**
	 * Destination pixels are packed with red in the low byte, the layout NativeImage's RGBA
	 * accessors use.
	 */
	private final NativeImage target;
	private Box clip;
	public static final class Box {
		final int x;
		final int y;
		final int w;
		final int h;
		public Box(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		boolean contains(double px, double py) {
			return px >= x && py >= y && px < x + w && py < y + h;
		}
	}

	private static final Map<Integer, Glyph> GLYPHS = new HashMap<>();
	private static boolean fontLoaded;

	/**
	 * Each of the 16 rows is a bitmask whose leftmost column is bit width-1; left and right bound
	 * the inked columns, and advance is the ink width plus a two-column gap, at least 5.
	 */
	private record Glyph(int[] rows, int width, int left, int right) {
		int advance() {
			return Math.max(5, right - left + 2);
		}
	}

	public TabletCanvas(NativeImage image) {
		target = image;
		clip = new Box(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Replaces the clip rather than nesting it, trimmed only to the image: Box(-5, 10, 20, 300) on
	 * a 64x64 image becomes x 0, y 10, w 15, h 54.
	 */
	void clip(Box b) {
		clip = new Box(Math.max(0, b.x), Math.max(0, b.y),
				Math.max(0, Math.min(target.getWidth(), b.x + b.w) - Math.max(0, b.x)),
				Math.max(0, Math.min(target.getHeight(), b.y + b.h) - Math.max(0, b.y)));
	}

	void unclip() {
		clip = new Box(0, 0, target.getWidth(), target.getHeight());
	}

	void pixel(int x, int y, int argb) {
		if (!clip.contains(x, y))
			return;
		int a = argb >>> 24;
		if (a == 0)
			return;
		// Swaps the red and blue bytes of the ARGB input into the image's order and forces the
		// stored alpha opaque.
		int rgba = 0xff000000 | (argb & 0xff) << 16 | (argb & 0xff00) | (argb >>> 16 & 0xff);
		if (a == 0xff) {
			target.setPixelRGBA(x, y, rgba);
			return;
		}
		int old = target.getPixelRGBA(x, y);
		int out = 0xff000000;
		for (int shift = 0; shift <= 16; shift += 8)
			out |= (((rgba >>> shift & 255) * a + (old >>> shift & 255) * (255 - a) + 127) / 255) << shift;
		target.setPixelRGBA(x, y, out);
	}

	public void fill(Box b, int color) {
		for (int y = Math.max(clip.y, b.y); y < Math.min(clip.y + clip.h, b.y + b.h); y++)
			for (int x = Math.max(clip.x, b.x); x < Math.min(clip.x + clip.w, b.x + b.w); x++)
				pixel(x, y, color);
	}

	void line(int x0, int y0, int x1, int y1, int color) {
		// Integer Bresenham with dy kept negative, so a single error term steps x, y or both.
		int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
		int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1, error = dx + dy;
		// The 4096-step cap bounds the loop for very long lines.
		for (int n = 0; n < 4096; n++) {
			pixel(x0, y0, color);
			if (x0 == x1 && y0 == y1)
				break;
			int e = 2 * error;
			if (e >= dy) {
				error += dy;
				x0 += sx;
			}
			if (e <= dx) {
				error += dx;
				y0 += sy;
			}
		}
	}

	void outline(Box b, int color) {
		line(b.x, b.y, b.x + b.w - 1, b.y, color);
		line(b.x, b.y + b.h - 1, b.x + b.w - 1, b.y + b.h - 1, color);
		line(b.x, b.y, b.x, b.y + b.h - 1, color);
		line(b.x + b.w - 1, b.y, b.x + b.w - 1, b.y + b.h - 1, color);
	}

	/**
	 * Forty-eight chords of π/24 each close the circle; endpoints truncate toward zero.
	 */
	void ring(int x, int y, int radius, int color) {
		for (int i = 0; i < 48; i++)
			line(x + (int) (Math.cos(i * Math.PI / 24) * radius), y + (int) (Math.sin(i * Math.PI / 24) * radius),
					x + (int) (Math.cos((i + 1) * Math.PI / 24) * radius),
					y + (int) (Math.sin((i + 1) * Math.PI / 24) * radius), color);
	}

	/**
	 * Yaw 0 with size 8 draws a tip at (x, y+8) and base corners at (x+4, y-4) and (x-4, y-4).
	 */
	void arrow(int x, int y, float yaw, int size, int color) {
		double a = Math.toRadians(yaw);
		int dx = (int) (-Math.sin(a) * size), dy = (int) (Math.cos(a) * size);
		line(x + dx, y + dy, x - dx / 2 + dy / 2, y - dy / 2 - dx / 2, color);
		line(x + dx, y + dy, x - dx / 2 - dy / 2, y - dy / 2 + dx / 2, color);
		line(x - dx / 2 + dy / 2, y - dy / 2 - dx / 2, x - dx / 2 - dy / 2, y - dy / 2 + dx / 2, color);
	}

	public void image(NativeImage source, NativeSceneUi.Rect r, float alpha, float degrees, float scale, int frame) {
		if (source == null || alpha <= 0 || r.w() <= 0 || r.h() <= 0)
			return;
		double angle = Math.toRadians(degrees), c = Math.cos(angle), s = Math.sin(angle);
		float w = r.w() * scale, h = r.h() * scale;
		float cx = r.x() + r.w() / 2f, cy = r.y() + r.h() / 2f;
		// Half-extents of the rotated rectangle's bounding box; at 90 degrees ex is h/2 and ey is
		// w/2.
		double ex = (Math.abs(c) * w + Math.abs(s) * h) / 2, ey = (Math.abs(s) * w + Math.abs(c) * h) / 2;
		// A negative frame samples the whole source; otherwise the source is a 5x4 sheet, so frame
		// 7 reads column 2, row 1.
		int columns = frame < 0 ? 1 : 5, rows = frame < 0 ? 1 : 4;
		int col = frame < 0 ? 0 : frame % 5, row = frame < 0 ? 0 : frame / 5;
		for (int y = Math.max(clip.y, (int) Math.floor(cy - ey)); y < Math.min(clip.y + clip.h,
				(int) Math.ceil(cy + ey)); y++)
			for (int x = Math.max(clip.x, (int) Math.floor(cx - ex)); x < Math.min(clip.x + clip.w,
					(int) Math.ceil(cx + ex)); x++) {
				double dx = x + .5 - cx, dy = y + .5 - cy;
				// Rotates each destination pixel centre back into the unrotated rectangle; u and v
				// outside [0, 1) fall in the bounding-box corners and are skipped.
				double u = (dx * c + dy * s) / w + .5, v = (-dx * s + dy * c) / h + .5;
				if (u < 0 || v < 0 || u >= 1 || v >= 1)
					continue;
				int color = source.getPixelRGBA(Math.min(source.getWidth() - 1, (int) ((col + u) * source.getWidth() / columns)), Math.min(source.getHeight() - 1, (int) ((row + v) * source.getHeight() / rows)));
				int a = Mth.clamp(Math.round((color >>> 24) * alpha), 0, 255);
				// Converts the sampled pixel back to ARGB with its alpha scaled, so pixel() can
				// blend it.
				pixel(x, y, a << 24 | (color & 255) << 16 | (color & 0xff00) | (color >>> 16 & 255));
			}
	}

	public void text(Component text, Box box, int size, int color, float alpha, boolean centered) {
		text(text.getString(), box, size, color, alpha, centered);
	}

	public void text(String text, Box box, int size, int color, float alpha, boolean centered) {
		if (text.isEmpty() || alpha <= 0 || box.w <= 0 || box.h <= 0)
			return;
		loadFont();
		int[] codes = text.codePoints().toArray();
		// Glyphs are 16 rows tall, so scale maps them to the requested size, capped by the box
		// height.
		float scale = Math.min(size, box.h) / 16f, width = 0;
		for (int cp : codes)
			width += glyph(cp).advance() * scale;
		// The width is measured again after shrinking so centring uses the final scale.
		if (width > box.w)
			scale *= box.w / width;
		width = 0;
		for (int cp : codes)
			width += glyph(cp).advance() * scale;
		if (scale <= 0)
			return;
		float x = box.x + (centered ? (box.w - width) / 2f : 0);
		// Centres the scaled line height vertically: size 8 in a 12-high box gives scale 0.5,
		// height 8 and a 2-pixel offset.
		int top = box.y + Math.max(0, (box.h - Math.round(16 * scale)) / 2);
		int a = Mth.clamp(Math.round((color >>> 24) * alpha), 0, 255);
		for (int cp : codes) {
			Glyph glyph = glyph(cp);
			int gw = Math.max(0, glyph.right - glyph.left + 1), dw = Math.round(gw * scale), dh = Math.round(16 * scale);
			for (int y = 0; y < dh; y++)
				for (int xx = 0; xx < dw; xx++) {
					// Nearest-neighbour sampling from the glyph's inked columns only.
					int sy = Math.min(15, (int) (y / scale)), sx = glyph.left + Math.min(gw - 1, (int) (xx / scale));
					if ((glyph.rows[sy] & 1 << glyph.width - 1 - sx) != 0)
						pixel(Math.round(x) + xx, top + y, a << 24 | color & 0xffffff);
				}
			x += glyph.advance() * scale;
		}
	}

	private static Glyph glyph(int cp) {
		// Unknown code points fall back to the entry stored under 63.
		return GLYPHS.getOrDefault(cp, GLYPHS.get(63));
	}

	private static void loadFont() {
		if (fontLoaded)
			return;
		// Set before loading so a failed load is not retried until reset().
		fontLoaded = true;
		Set<Integer> wanted = new HashSet<>();
		for (int i = 32; i < 127; i++)
			wanted.add(i);
		"°↑−‹›×…⌂".codePoints().forEach(wanted::add);
		ResourceManager manager = Minecraft.getInstance().getResourceManager();
		// The set merges the selected language with the two fixed ones, so each file is read at
		// most once.
		Set<String> locales = new HashSet<>(List.of("zh_cn", "en_us",
				Minecraft.getInstance().getLanguageManager().getSelected()));
		for (String locale : locales)
			try (BufferedReader reader = manager.openAsReader(ResourceLocation.fromNamespaceAndPath("zalvinex", "lang/" + locale + ".json"))) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet())
					e.getValue().getAsString().codePoints().forEach(wanted::add);
			} catch (Exception ignored) {
				// Optional language file.
			}
		// Built-in entries for 32 and 63 act as defaults that matching hex lines overwrite.
		GLYPHS.put(32, new Glyph(new int[16], 8, 0, 3));
		GLYPHS.put(63, new Glyph(new int[] { 0, 0, 0, 60, 66, 2, 4, 8, 16, 16, 0, 16, 16, 0, 0, 0 }, 8, 1, 6));
		try (ZipInputStream zip = new ZipInputStream(
				manager.open(ResourceLocation.withDefaultNamespace("font/unifont.zip")))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.getName().endsWith(".hex"))
					continue;
				// Wraps the zip stream without closing it, since closing would end the whole
				// archive.
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.US_ASCII));
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// Hex lines start with a 4 to 6 digit code point followed by a colon.
					if (colon < 4 || colon > 6)
						continue;
					int cp = Integer.parseInt(line.substring(0, colon), 16);
					if (!wanted.contains(cp))
						continue;
					String bits = line.substring(colon + 1).strip();
					if (bits.length() % 16 != 0)
						continue;
					// Sixteen rows per glyph, so 32 hex digits give 8-pixel rows and 64 give 16.
					int digits = bits.length() / 16, width = digits * 4;
					if (width < 8 || width > 32)
						continue;
					int[] rows = new int[16];
					int left = width, right = -1;
					for (int y = 0; y < 16; y++) {
						rows[y] = (int) Long.parseLong(bits.substring(y * digits, (y + 1) * digits), 16);
						for (int x = 0; x < width; x++)
							if ((rows[y] & 1 << width - 1 - x) != 0) {
								left = Math.min(left, x);
								right = Math.max(right, x);
							}
					}
					// A glyph with no ink gets columns 0 to 3, giving an advance of 5.
					GLYPHS.put(cp, new Glyph(rows, width, right < 0 ? 0 : left, right < 0 ? 3 : right));
				}
			}
		} catch (Exception failure) {
			LogUtils.getLogger().warn("Tablet Unicode glyphs unavailable", failure);
		}
	}

	public static void reset() {
		GLYPHS.clear();
		fontLoaded = false;
	}
}
