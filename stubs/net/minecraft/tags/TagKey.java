// Stand-in for Minecraft 1.21.1's net.minecraft.tags.TagKey (plain, working).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A named set of registry values. Host helper {@link #includes}: the members are the built-in vanilla
 * defaults given by {@link BlockTags}/{@link FluidTags}/{@link DamageTypeTags} plus every
 * {@code data/<ns>/tags/<registry>/<path>.json} on the classpath ({@code values}, {@code #tag} references).
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> DEFAULTS = new ConcurrentHashMap<>();
    private static final Map<String, Set<ResourceLocation>> RESOLVED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // A new record is made on each call, unlike Minecraft, which interns tag keys; equal keys
        // still match by equals but not always by ==.
        return new TagKey<>(registry, location);
    }

    /** Host helper: whether the value with this id is in the tag. */
    public boolean includes(ResourceLocation id) {
        return RESOLVED.computeIfAbsent(name(registry.location(), location),
                name -> resolve(registry.location(), location, new HashSet<>())).contains(id);
    }

    /** Gives a vanilla tag (whose data files are not on the classpath) its members. */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String path, String... members) {
        TagKey<T> key = create(registry, ResourceLocation.withDefaultNamespace(path));
        Set<ResourceLocation> ids = new HashSet<>();
        for (String member : members) {
            ids.add(ResourceLocation.parse(member));
        }
        DEFAULTS.put(name(registry.location(), key.location), ids);
        return key;
    }

    private static String name(ResourceLocation registry, ResourceLocation tag) {
        return registry + "#" + tag;
    }

    private static Set<ResourceLocation> resolve(ResourceLocation registry, ResourceLocation tag,
            Set<ResourceLocation> visiting) {
        Set<ResourceLocation> members = new HashSet<>(DEFAULTS.getOrDefault(name(registry, tag), Set.of()));
        if (!visiting.add(tag)) {
            return members;
        }
        String file = "data/" + tag.getNamespace() + "/tags/" + registry.getPath() + "/" + tag.getPath() + ".json";
        try {
            Enumeration<URL> files = TagKey.class.getClassLoader().getResources(file);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream();
                        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        members.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // The object form's "required" flag is ignored, and ids are added without
                        // a registry check. Minecraft's tag loader instead fails on a missing
                        // required entry and skips a missing optional one.
                        String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                                : value.getAsString();
                        if (entry.startsWith("#")) {
                            members.addAll(resolve(registry, ResourceLocation.parse(entry.substring(1)), visiting));
                        } else {
                            members.add(ResourceLocation.parse(entry));
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Could not read tag {}", file, e);
        }
        return members;
    }

    static List<String> woods() {
        return List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry");
    }
}
