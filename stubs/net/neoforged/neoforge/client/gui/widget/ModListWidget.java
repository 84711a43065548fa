// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.widget.ModListWidget (plain, working).
package net.neoforged.neoforge.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforgespi.language.IModInfo;

/** The list of mods on the mods screen: one entry, showing the display name, per mod. */
public class ModListWidget {
    public static class ModEntry {
        private final IModInfo modInfo;

        public ModEntry(IModInfo modInfo) {
            this.modInfo = modInfo;
        }

        public void render(GuiGraphics graphics, Font font, int top) {
            graphics.drawString(font, modInfo.getDisplayName(), 8, top, 0xFFFFFFFF);
        }
    }

    private final List<ModEntry> entries = new ArrayList<>();

    public ModListWidget(List<IModInfo> mods) {
        for (IModInfo mod : mods) {
            entries.add(new ModEntry(mod));
        }
    }

    public void render(GuiGraphics graphics, Font font) {
        int top = 32;
        for (ModEntry entry : entries) {
            entry.render(graphics, font, top);
            top += font.lineHeight + 3;
        }
    }
}
