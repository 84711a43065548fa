// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec (plain, working).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * A config layout (sections, values, defaults, comments) backed by a night-config TOML file.
 * host.ModLoader calls {@link #load(Path)} (or {@link #loadDefaults()}); values answer only once loaded.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /** Writes the current values (with their comments) back to the file; an in-memory config has none. */
    public void save() {
        if (file != null) {
            file.save();
        }
    }

    /**
     * Host: reads the TOML file at {@code path} (created with the defaults when absent), puts back the default of
     * every missing or invalid value, and saves the file when anything had to be corrected.
     */
    public void load(Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create the folder of config " + path, failure);
        }
        boolean existed = Files.exists(path);
        CommentedFileConfig next = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        if (existed) {
            try {
                next.load();
            } catch (ParsingException failure) {
                backUp(path);
                next.clear();
                existed = false;
            }
        }
        boolean corrected = correct(next);
        if (corrected || !existed) {
            next.save();
        }
        file = next;
        config = next;
        clearCaches();
    }

    /** Host: an in-memory config holding the defaults (server configs before a world is open). */
    public void loadDefaults() {
        CommentedConfig next = CommentedConfig.inMemory();
        correct(next);
        file = null;
        config = next;
        clearCaches();
    }

    private static void backUp(Path path) {
        try {
            Files.move(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot back up unreadable config " + path, failure);
        }
    }

    private boolean correct(CommentedConfig target) {
        boolean changed = false;
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (!Objects.equals(target.getComment(section.getKey()), section.getValue())) {
                target.setComment(section.getKey(), section.getValue());
                changed = true;
            }
        }
        for (ConfigValue<?> value : values) {
            if (!value.valid(target.get(value.path))) {
                target.set(value.path, value.defaultValue);
                changed = true;
            }
            if (value.comment != null && !Objects.equals(target.getComment(value.path), value.comment)) {
                target.setComment(value.path, value.comment);
                changed = true;
            }
        }
        return changed;
    }

    private void clearCaches() {
        for (ConfigValue<?> value : values) {
            value.cached = null;
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        /** Comment lines for the next section or value. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** Language key of the next section or value; it names the option in a config screen, which nothing here shows. */
        public Builder translation(String key) {
            // The key is dropped here, while NeoForge's builder records it for the next section or
            // value.
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) {
                sectionComments.put(List.copyOf(path), comment);
            }
            comment = null;
            return this;
        }

        public Builder pop() {
            // This stub throws IllegalStateException, while NeoForge's builder throws
            // IllegalArgumentException when more sections are popped than were pushed.
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, takeComment("Range: " + min + " ~ " + max), min, max));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Config section " + path + " was pushed but not popped");
            }
            return new ModConfigSpec(List.copyOf(values), Collections.unmodifiableMap(sectionComments));
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private String takeComment(String extra) {
            String text = comment;
            comment = null;
            if (extra == null) {
                return text;
            }
            return text == null ? extra : text + "\n" + extra;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private T cached;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value " + String.join(".", path)
                        + " before config is loaded.");
            }
            if (cached == null) {
                cached = convert(spec.config.get(path));
            }
            return cached;
        }

        /** Sets the value in the loaded config; {@link ModConfigSpec#save()} writes it to the file. */
        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value " + String.join(".", path)
                        + " before config is loaded.");
            }
            spec.config.set(path, value);
            cached = null;
        }

        abstract boolean valid(Object raw);

        abstract T convert(Object raw);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Boolean;
        }

        @Override
        Boolean convert(Object raw) {
            return (Boolean) raw;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object raw) {
            return (raw instanceof Integer || raw instanceof Long)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max;
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max;
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
