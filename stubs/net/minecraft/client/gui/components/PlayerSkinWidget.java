// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.PlayerSkinWidget (plain, working).
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;

/** A player model wearing the supplied skin; the frame records the skin's texture as drawn. */
public class PlayerSkinWidget extends AbstractWidget {
    private final Supplier<PlayerSkin> skin;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.empty());
        this.skin = skin;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawnSprites.add(skin.get().texture());
    }
}
