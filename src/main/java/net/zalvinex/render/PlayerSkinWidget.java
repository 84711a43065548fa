/*
 * A GUI widget that draws a player model textured with the skin from a supplier, picking the wide
 * or slim model by the skin's model value. Both models are built once, in the constructor. Each
 * draw passes the local player to the chosen model, scales the model to fit, and turns it by the
 * mouse's horizontal offset from the widget centre.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;

public final class PlayerSkinWidget extends AbstractWidget {
    private final Supplier<PlayerSkin> skin;
    private final PlayerModel<AbstractClientPlayer> wide;
    private final PlayerModel<AbstractClientPlayer> slim;

    public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, Component.m_237115_("screen.zalvinex.skins_title"));
        this.skin = skin;
        wide = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
        slim = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        PlayerSkin selected = skin.get();
        PlayerModel<AbstractClientPlayer> model = selected.model() == PlayerSkin.Model.SLIM ? slim : wide;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Nothing is drawn when there is no local player, because the next call takes it as an
        // argument.
        if (player == null) {
            return;
        }
        model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        PoseStack pose = graphics.m_280168_();
        graphics.m_280262_();
        Lighting.m_166384_();
        RenderSystem.enableDepthTest();
        // This push is matched by the pop in finally, so the pose stack and lighting are restored
        // even if drawing throws.
        pose.m_85836_();
        try {
            // The scale fits a 20 by 36 box into f_93618_ by f_93619_. For example, 40 by 90 gives
            // min(2, 2.5) = 2.
            float scale = Math.min(f_93618_ / 20.0F, f_93619_ / 36.0F);
            pose.m_252880_(m_252754_() + f_93618_ / 2.0F, m_252907_() + f_93619_ / 4.0F, 150.0F);
            pose.m_85841_(scale, scale, -scale);
            // The turn is 155 degrees plus 0.15 degrees per pixel that mouseX lies right of the
            // centre, so 20 pixels right gives 158.
            pose.m_252781_(Axis.f_252436_.m_252977_(155.0F + (mouseX - m_252754_() - f_93618_ / 2.0F) * 0.15F));
            model.m_7695_(
                    pose,
                    graphics.m_280091_().m_6299_(RenderType.m_110473_(selected.texture())),
                    15_728_880,
                    OverlayTexture.f_118083_,
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F);
            graphics.m_280262_();
        } finally {
            pose.m_85849_();
            Lighting.m_84931_();
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
