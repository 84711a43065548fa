// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.ModListScreen (plain, working).
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.widget.ModListWidget;
import net.neoforged.neoforgespi.language.IModInfo;

/** The mods screen: the loaded mods sorted by display name, and the selected mod's name and version. */
public class ModListScreen extends Screen {
    /** The orders the list can be sorted in. */
    public enum SortType implements Comparator<IModInfo> {
        A_TO_Z,
        Z_TO_A;

        @Override
        public int compare(IModInfo first, IModInfo second) {
            int byName = first.getDisplayName().compareToIgnoreCase(second.getDisplayName());
            return this == Z_TO_A ? -byName : this == A_TO_Z ? byName : 0;
        }
    }

    private final Screen parentScreen;
    private final List<IModInfo> mods;
    /**
     * The order is fixed at A_TO_Z in this stub, whereas NeoForge's screen offers buttons to
     * change the sort order.
     */
    private final SortType sortType = SortType.A_TO_Z;
    private ModListWidget modList;
    private IModInfo selected;

    public ModListScreen(Screen parentScreen, List<IModInfo> mods) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parentScreen = parentScreen;
        this.mods = new ArrayList<>(mods);
    }

    @Override
    protected void init() {
        mods.sort(sortType);
        modList = new ModListWidget(mods);
        // The first mod stays selected, since nothing here changes the selection, unlike NeoForge,
        // where clicking a list entry selects it.
        selected = mods.isEmpty() ? null : mods.getFirst();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        modList.render(graphics, font);
        if (selected != null) {
            graphics.drawString(font, selected.getDisplayName() + " " + selected.getVersion(), width / 2, 10,
                    0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
