// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics (plain, working: records, draws nothing).
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The 2D drawing context of one frame. Nothing reaches a screen: each text, sprite and item drawn is recorded
 * in the public lists ({@link #drawnText}, {@link #drawnSprites}, {@link #drawnItems}) so that tests and the
 * start can read what the HUD or a screen showed.
 */
public class GuiGraphics {
    /** Every text drawn, in order (host record). */
    public final List<String> drawnText = new ArrayList<>();
    /** Every texture blitted, in order (host record). */
    public final List<ResourceLocation> drawnSprites = new ArrayList<>();
    /** Every item drawn, in order (host record). */
    public final List<ItemStack> drawnItems = new ArrayList<>();
    /** How many rectangles were filled (host record). */
    public int fills;

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** Ends the batch; the records stay. */
    public void flush() {
    }

    public void setColor(float red, float green, float blue, float alpha) {
        // The colour is stored but never read; the real call tints later draws until it is reset.
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // Scissors are only stacked and never clip the records, unlike the real call, which limits
        // drawing to the rectangle.
        scissors.push(new int[] {minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        scissors.poll();
    }

    // ---- shapes ----

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        // Only counts the call; the real method fills the rectangle with the colour.
        fills++;
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        // Colour, position and pose do not affect what is recorded.
        drawnText.add(text);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX,
                              int mouseY) {
        for (Component line : lines) {
            // Each line is recorded, the image is ignored, and no tooltip box is drawn, unlike the
            // real method.
            drawString(font, line, mouseX + 12, mouseY - 12, 0xFFFFFFFF);
        }
    }

    // ---- sprites and items ----

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        drawnSprites.add(texture);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawnItems.add(stack);
    }
}
