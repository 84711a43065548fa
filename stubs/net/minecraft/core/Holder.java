// Stand-in for Minecraft 1.21.1's net.minecraft.core.Holder (plain, working).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A reference to a value, usually a registry entry. */
public interface Holder<T> {
    T value();

    /** Whether this holder is the registry entry with that key (a holder outside any registry has none). */
    default boolean is(ResourceKey<T> key) {
        return false;
    }

    /** Whether this holder's entry is in the tag (a holder outside any registry is in none). */
    default boolean is(TagKey<T> tag) {
        return false;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value that is in no registry. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** A holder of a registry entry, known by its key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(ResourceKey<T> other) {
            return key.equals(other);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tag.includes(key.location());
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
