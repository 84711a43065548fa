// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.LanguageManager (plain, working).
package net.minecraft.client.resources.language;

/** The client's selected language code. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }
}
