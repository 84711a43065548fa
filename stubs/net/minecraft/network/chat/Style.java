// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Style (plain, working).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** The colour of text; immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null);

    private Style(ChatFormatting color) {
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(format);
    }
}
