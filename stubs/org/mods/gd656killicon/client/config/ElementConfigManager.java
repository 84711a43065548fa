// Stand-in for GD656 Kill Icon's org.mods.gd656killicon.client.config.ElementConfigManager (plain, working).
package org.mods.gd656killicon.client.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The HUD elements of each preset, read from {@code config/gd656killicon/presets/<preset>.json} (element id to its
 * settings: visible, x_offset, y_offset, scale...). A preset without a file shows the kill icon at its defaults.
 */
public final class ElementConfigManager {
    private ElementConfigManager() {
    }

    public static Set<String> getElementIds(String preset) {
        return read(preset).keySet();
    }

    /** The element's settings; an element the preset does not name has the defaults (an empty object). */
    public static JsonObject getElementConfigWithFallback(String preset, String element) {
        JsonObject config = read(preset).getAsJsonObject(element);
        return config == null ? new JsonObject() : config;
    }

    private static JsonObject read(String preset) {
        File file = FMLPaths.CONFIGDIR.get().resolve("gd656killicon/presets/" + preset + ".json").toFile();
        if (!file.isFile()) {
            JsonObject defaults = new JsonObject();
            defaults.add("kill_icon", new JsonObject());
            return defaults;
        }
        try (FileReader reader = new FileReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read " + file, failure);
        }
    }
}
