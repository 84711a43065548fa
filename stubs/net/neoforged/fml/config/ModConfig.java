// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ModConfig (plain, working).
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One registered config file of a mod; host.ModLoader loads its spec from TOML. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        /** Loaded on both sides from {@code config/}. */
        COMMON,
        /** Loaded on the client only, from {@code config/}. */
        CLIENT,
        /** Loaded per world from {@code <world>/serverconfig/}. */
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
