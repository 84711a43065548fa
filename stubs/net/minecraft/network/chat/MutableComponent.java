// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.MutableComponent (plain, working).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final Object[] args;
    private String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args.clone());
        copy.fallback = fallback;
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The fallback text shown when the key has no translation. */
    MutableComponent fallback(String fallback) {
        this.fallback = fallback;
        return this;
    }

    /**
     * Fills %s, %d, %n$s and %% of the translation with the arguments; a missing key reads as its fallback,
     * else as itself.
     */
    private String translate() {
        String pattern = Language.getInstance().getOrDefault(key, fallback == null ? key : fallback);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(pattern);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            // Unlike Minecraft, whose translations take only %s and %%, this stub also fills %d.
            if (type.equals("%")) {
                out.append('%');
            } else if (type.equals("s") || type.equals("d")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // An index with no argument keeps just that placeholder here, where Minecraft
                // shows the whole pattern unformatted.
                out.append(index >= 0 && index < args.length ? argument(args[index]) : matcher.group());
            } else {
                // Other types are kept as written here, where Minecraft rejects them and shows the
                // whole pattern unformatted.
                out.append(matcher.group());
            }
        }
        out.append(pattern, end, pattern.length());
        return out.toString();
    }

    private static String argument(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public String toString() {
        return getString();
    }
}
