// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.OverlayTexture (plain, working).
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (u = white flash, v = red hurt tint). */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
