// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SynchedEntityData (plain, working).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synched fields: values stored per accessor; a change tells the owning entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(SyncedDataHolder entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** A new accessor for {@code owner}; ids continue after those of the owner's superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner,
            EntityDataSerializer<T> serializer) {
        synchronized (ID_COUNTS) {
            // Ids have no upper cap here, unlike Minecraft, which throws for an id above 254.
            int id = nextId(owner);
            ID_COUNTS.put(owner, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    private static int nextId(Class<?> type) {
        if (ID_COUNTS.containsKey(type)) return ID_COUNTS.get(type);
        Class<?> parent = type.getSuperclass();
        return parent == null ? 0 : nextId(parent);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Unknown data accessor " + accessor.id() + " for " + entity);
        }
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Unknown data accessor " + accessor.id() + " for " + entity);
        }
        if (Objects.equals(values.get(accessor), value)) return;
        // Unlike Minecraft, a change here marks nothing dirty to be sent to clients.
        values.put(accessor, value);
        entity.onSyncedDataUpdated(accessor);
    }

    /** Collects the fields an entity defines in defineSynchedData, with their first values. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) {
                throw new IllegalArgumentException("Duplicate data accessor " + accessor.id() + " for " + entity);
            }
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // Unlike Minecraft, build does not check that every id up to the highest was defined.
            return new SynchedEntityData(entity, values);
        }
    }
}
