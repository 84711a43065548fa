// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (plain, working).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** Chat text: a literal or a translation key with arguments, plus appended siblings. */
public interface Component extends Message {
    /** The plain text, with translation keys looked up in the en_us strings and their arguments filled in. */
    @Override
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(null, key, new Object[0]).fallback(fallback);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
