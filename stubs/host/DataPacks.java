// Stand-in for Minecraft 1.21.1's data-pack loading of the data-driven registries (plain, working).
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** Reads every {@code data/<ns>/damage_type/<name>.json} on the class path into the server's registries. */
public final class DataPacks {
    private DataPacks() {
    }

    public static RegistryAccess load() {
        RegistryAccess access = new RegistryAccess();
        Registry<DamageType> damageTypes = access.add(new Registry<>(Registries.DAMAGE_TYPE));
        try {
            for (URL root : Collections.list(DataPacks.class.getClassLoader().getResources("data"))) {
                // Data inside jar files is skipped here, whereas Minecraft also loads packs from
                // jars.
                if (!root.getProtocol().equals("file")) {
                    continue;
                }
                Path data = Path.of(root.toURI());
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : files.filter(f -> f.getParent().getFileName().toString().equals("damage_type")).toList()) {
                        String namespace = data.relativize(file).getName(0).toString();
                        String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            // Only message_id and exhaustion are read, whereas Minecraft's codec
                            // also reads scaling and the optional effects and death_message_type.
                            damageTypes.register(ResourceLocation.fromNamespaceAndPath(namespace, name),
                                    new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (URISyntaxException failure) {
            throw new IllegalStateException(failure);
        }
        return access;
    }
}
