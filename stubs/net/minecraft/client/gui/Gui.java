// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui (plain, working).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** The in-game HUD: posts RenderGuiEvent.Pre, draws its layers (each behind RenderGuiLayerEvent.Pre), then Post. */
public class Gui {
    private static final ResourceLocation CROSSHAIR_SPRITE = ResourceLocation.withDefaultNamespace("hud/crosshair");

    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics, DeltaTracker partialTick) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick)).isCanceled()) {
            return;
        }
        if (!minecraft.options.hideGui) {
            // Only the crosshair layer is posted and drawn, unlike Minecraft, whose HUD also draws
            // hotbar, health, chat and other layers.
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, partialTick, VanillaGuiLayers.CROSSHAIR))
                    .isCanceled() && minecraft.options.getCameraType().isFirstPerson()) {
                graphics.drawnSprites.add(CROSSHAIR_SPRITE);
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }
}
