/*
 * Shows one column per operator role, each with a skin preview and arrow buttons that step through
 * the choices kept by OperatorSkins. init computes the panel and column layout and render reuses
 * it, drawing the panel and labels first and the widgets last. Each arrow press stores and saves
 * the new choice at once, and closing returns to the terminal screen that opened this one.
 */
package net.zalvinex.render;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerSkinWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Picks, per operator role, the skin that the entry cinematics draw; returns to the loadout terminal. */
public final class OperatorSkinScreen extends Screen {
    /**
     * Colours are ARGB; the panel's alpha is F0, so it is slightly see-through.
     */
    private static final int PANEL = 0xF00A1012, EDGE = 0xFF40514A, GREEN = 0xFF9BBB62, WHITE = 0xFFE7ECE5, MUTED = 0xFF9BA9A0;
    /**
     * The screen that onClose shows again.
     */
    private final KillstreakTerminalScreen parent;
    /**
     * Set in init and read by render; init runs again when the window is resized, so these follow
     * the current window size.
     */
    private int panelX, panelY, panelWidth, panelHeight, columnWidth;

    public OperatorSkinScreen(KillstreakTerminalScreen parent) {
        super(Component.translatable("screen.zalvinex.skins_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 480 by 260 pixels and keeps a 6-pixel margin on each side of
        // smaller windows.
        panelWidth = Math.min(480, width - 12);
        panelHeight = Math.min(260, height - 12);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        OperatorSkins.Role[] roles = OperatorSkins.Role.values();
        // Example: a 480-wide panel and three roles give (480 - 28) / 3 = 150 pixels per column,
        // after 14 pixels of padding on each side.
        columnWidth = (panelWidth - 28) / roles.length;
        for (int i = 0; i < roles.length; i++) {
            OperatorSkins.Role role = roles[i];
            int x = panelX + 14 + i * columnWidth;
            // The skin supplier is read each time the widget draws, so a new choice shows without
            // rebuilding the screen.
            PlayerSkinWidget preview = addRenderableWidget(new PlayerSkinWidget(60, 110,
                    minecraft.getEntityModels(), () -> OperatorSkins.skin(role)));
            // Centres the 60-pixel preview in its column.
            preview.setX(x + (columnWidth - 60) / 2);
            preview.setY(panelY + 50);
            // choose wraps the index, so pressing < on the first choice goes to the last one, and
            // > on the last goes back to the first.
            addRenderableWidget(Button.builder(Component.literal("<"),
                    button -> OperatorSkins.choose(role, OperatorSkins.choice(role) - 1))
                    .bounds(x + 4, panelY + 180, 20, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"),
                    button -> OperatorSkins.choose(role, OperatorSkins.choice(role) + 1))
                    .bounds(x + columnWidth - 28, panelY + 180, 20, 20).build());
        }
        // Back goes through onClose, the same path as Escape.
        addRenderableWidget(Button.builder(Component.translatable("screen.zalvinex.skins_back"), button -> onClose())
                .bounds(panelX + panelWidth - 110, panelY + panelHeight - 28, 96, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, EDGE);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL);
        graphics.drawString(font, title, panelX + 14, panelY + 12, GREEN, false);
        graphics.drawString(font, Component.translatable("screen.zalvinex.skins_help"), panelX + 14, panelY + 26, MUTED, false);
        OperatorSkins.Role[] roles = OperatorSkins.Role.values();
        for (int i = 0; i < roles.length; i++) {
            int center = panelX + 14 + i * columnWidth + columnWidth / 2;
            graphics.drawCenteredString(font, Component.translatable("screen.zalvinex.skins_role."
                    + roles[i].name().toLowerCase(Locale.ROOT)), center, panelY + 40, WHITE);
            // The label is read on every frame, so it follows the arrow buttons at once.
            graphics.drawCenteredString(font, OperatorSkins.label(OperatorSkins.choice(roles[i])), center, panelY + 166, MUTED);
        }
        // render does not call super.render, so the widgets are drawn here, after the panel so
        // that they sit on top of it.
        for (var renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void onClose() {
        // Returns to the terminal screen instance instead of closing to the game.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
