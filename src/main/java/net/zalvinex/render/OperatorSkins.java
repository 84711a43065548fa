/*
 * Keeps one skin choice per operator role and turns it into a PlayerSkin. A choice is an index
 * into 19 options: 0 is the local player's skin, 1 to 9 are the wide default skins and 10 to 18
 * the slim ones, in DEFAULTS order. initialize loads the JSON file in the config folder into
 * CHOICES. choose wraps an index into range and rewrites the file. skin and label map an index to
 * a texture or a display name.
 */
package net.zalvinex.render;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import org.slf4j.Logger;

/** The skins that the entry cinematics put on each operator role; the choice is kept in the config folder. */
public final class OperatorSkins {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE = "zalvinex-operator-skins.json";
    /** Choice 0 is the player's own skin, then vanilla's default skins, wide and slim. */
    private static final String[] DEFAULTS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    /**
     * Roles without an entry fall back to choice 0.
     */
    private static final Map<Role, Integer> CHOICES = new EnumMap<>(Role.class);

    public enum Role {
        CHOPPER_GUNNER,
        GUNSHIP_COPILOT,
        GUNSHIP_OPERATOR;

        /**
         * The lower-case enum name, used as the role's JSON key.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private OperatorSkins() {
    }

    /** Reads the saved choices (client setup). */
    public static void initialize() {
        // Cleared first, so a missing file leaves every role on choice 0.
        CHOICES.clear();
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject json = new Gson().fromJson(reader, JsonObject.class);
            for (Role role : Role.values()) {
                if (json != null && json.has(role.key())) {
                    // Stored values are wrapped into range: with 19 choices, -1 becomes 18 and 25
                    // becomes 6.
                    CHOICES.put(role, Math.floorMod(json.get(role.key()).getAsInt(), choices()));
                }
            }
        } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // Bad JSON or a value that is not a number is logged; roles read before the error keep
            // their values.
            LOGGER.warn("Unreadable operator skins file {}", file, e);
        }
    }

    /** Skins are resolved on every call; nothing is cached between resource reloads. */
    public static void invalidateTextures() {
    }

    private static int choices() {
        // 1 + 9 * 2 = 19: the player's own skin plus each default skin in both arm models.
        return 1 + DEFAULTS.length * 2;
    }

    static int choice(Role role) {
        return CHOICES.getOrDefault(role, 0);
    }

    static void choose(Role role, int choice) {
        // floorMod keeps the index within 0 to 18 whatever the arrows pass in, then the whole map
        // is written out.
        CHOICES.put(role, Math.floorMod(choice, choices()));
        save();
    }

    public static PlayerSkin skin(Role role) {
        return skinOf(choice(role));
    }

    private static PlayerSkin skinOf(int choice) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a local player, choice 0 falls through to index 0 and gives the first wide
        // default skin.
        if (choice <= 0 && minecraft != null && minecraft.player != null) {
            return minecraft.player.getSkin();
        }
        // Example: choice 11 gives index 10, which is past the nine wide entries, so the skin is
        // slim and named by DEFAULTS[1].
        int index = Math.max(0, choice - 1);
        boolean slim = index >= DEFAULTS.length;
        String name = DEFAULTS[index % DEFAULTS.length];
        // The texture is picked by folder and name under the vanilla namespace; the texture URL,
        // cape and elytra stay null.
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/"
                + (slim ? "slim/" : "wide/") + name + ".png"), null, null, null,
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }

    /** The name of a choice: the player's own skin, or a default skin and its arm model. */
    static Component label(int choice) {
        // Uses the same index mapping as skinOf; the default skin's name is passed as the argument
        // of the translated text.
        if (choice <= 0) return Component.translatable("screen.zalvinex.skins_own");
        int index = choice - 1;
        return Component.translatable(index >= DEFAULTS.length ? "screen.zalvinex.skins_slim" : "screen.zalvinex.skins_wide",
                DEFAULTS[index % DEFAULTS.length]);
    }

    private static void save() {
        JsonObject json = new JsonObject();
        // Only roles that have been set are written; the others stay absent and read back as 0.
        CHOICES.forEach((role, choice) -> json.addProperty(role.key(), choice));
        Path file = file();
        try {
            // Creates the config folder if needed; a failed write is only logged, and the
            // in-memory choice stays.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Gson().toJson(json, writer);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot save operator skins to {}", file, e);
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }
}
