// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font (plain, working).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The text font, measured plainly: every character is 6 pixels wide (5 + 1 spacing) except a space (4), and
 * lines are 9 pixels high. Formatting codes (section sign and one character) take no width.
 */
public class Font {
    public final int lineHeight = 9;

    private static int charWidth(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            if (codePoint == '\u00a7' && i < text.length()) {
                i++;
                continue;
            }
            width += charWidth(codePoint);
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The characters of a sequence as a plain string (host helper). */
    public static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            int next = end + Character.charCount(codePoint);
            if (codePoint == '\u00a7' && next < text.length()) {
                end = next + 1;
                continue;
            }
            width += charWidth(codePoint);
            if (width > maxWidth) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }

    /** Word-wraps the text into lines no wider than the width (a word too long for a line is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        Style style = text.getStyle();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth) {
                    String part = plainSubstrByWidth(rest, maxWidth);
                    if (part.isEmpty()) {
                        part = rest.substring(0, 1);
                    }
                    lines.add(FormattedCharSequence.forward(part, style));
                    rest = rest.substring(part.length());
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
}
