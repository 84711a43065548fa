// Stand-in for GD656 Kill Icon's org.mods.gd656killicon.client.render.HudElementManager (plain, working).
package org.mods.gd656killicon.client.render;

import com.google.gson.JsonObject;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import org.mods.gd656killicon.client.config.ConfigManager;
import org.mods.gd656killicon.client.config.ElementConfigManager;

/** Draws the current preset's visible HUD elements, each centred on its offset from the screen's bottom middle. */
public final class HudElementManager {
    private HudElementManager() {
    }

    public static void renderOverlay(GuiGraphics graphics, float partialTick) {
        String preset = ConfigManager.getCurrentPresetId();
        for (String element : ElementConfigManager.getElementIds(preset)) {
            JsonObject config = ElementConfigManager.getElementConfigWithFallback(preset, element);
            if (config.has("visible") && !config.get("visible").getAsBoolean()) {
                continue;
            }
            int size = Math.round(32 * (config.has("scale") ? config.get("scale").getAsFloat() : 1.0F));
            int x = graphics.guiWidth() / 2 + (config.has("x_offset") ? config.get("x_offset").getAsInt() : 0);
            int y = graphics.guiHeight() - (config.has("y_offset") ? config.get("y_offset").getAsInt() : 80);
            graphics.blit(ResourceLocation.fromNamespaceAndPath("gd656killicon", "textures/" + element + ".png"),
                    x - size / 2, y - size / 2, size, size, 0, 0, 32, 32, 32, 32);
        }
    }
}
