// Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance (plain, working).
package net.minecraft.client;

/** One game option value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(String key, T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }
}
