// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence (plain, working).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A line of styled characters, walked one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) {
                    return false;
                }
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
