// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType (plain, working).
package net.minecraft.core.component;

/** The key of one kind of item stack data (the stack keeps the values). */
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
