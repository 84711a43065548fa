// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSink (plain, working).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one character (code point) at its index; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
