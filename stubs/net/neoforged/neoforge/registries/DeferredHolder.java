// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredHolder (plain, working).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** A registry entry declared by a DeferredRegister; bound to its value when the RegisterEvent of its registry runs. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Registry entry not present: " + id);
        }
        return value;
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    void bind(Object created) {
        value = (T) created;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
