// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DimensionDataStorage (plain, working).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, read from and written to {@code <dataFolder>/<name>.dat}. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** The data of that name: cached, else read from its file, else made fresh (and kept). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData present = cache.get(name);
        if (present != null) {
            return (T) present;
        }
        T data;
        File file = getDataFile(name);
        if (file.isFile()) {
            try {
                CompoundTag root = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
                data = factory.deserializer().apply(root.getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load data " + file, e);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
