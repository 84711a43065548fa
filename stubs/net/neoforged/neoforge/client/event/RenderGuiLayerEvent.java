// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderGuiLayerEvent (plain, working).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted around each named HUD layer; cancelling Pre skips that layer. */
public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;

    /**
     * The GUI graphics and partial tick are not kept, unlike NeoForge, which offers getters for
     * both.
     */
    protected RenderGuiLayerEvent(GuiGraphics guiGraphics, DeltaTracker partialTick, ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics guiGraphics, DeltaTracker partialTick, ResourceLocation name) {
            super(guiGraphics, partialTick, name);
        }
    }
}
