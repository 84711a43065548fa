// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language (plain, working).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The en_us strings of every {@code assets/<namespace>/lang/en_us.json} on the classpath. */
public class Language {
    /**
     * Built once, on the first getInstance call, and never replaced here; Minecraft's client swaps
     * the instance through Language.inject when the language setting changes.
     */
    private static volatile Language instance;

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = new Language(load());
                }
                language = instance;
            }
        }
        return language;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    private static Map<String, String> load() {
        Map<String, String> strings = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : namespaces(loader)) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream();
                            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            strings.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                LogUtils.getLogger().warn("Could not read the en_us strings of {}", namespace, e);
            }
        }
        return strings;
    }

    /** The folder names under {@code assets/} in every directory and jar of the classpath. */
    private static Set<String> namespaces(ClassLoader loader) {
        Set<String> namespaces = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                        dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    scanJar(((JarURLConnection) url.openConnection()).getJarFile(), namespaces);
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Could not list the asset namespaces", e);
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.endsWith(".jar") && new File(entry).isFile()) {
                try (JarFile jar = new JarFile(entry)) {
                    scanJar(jar, namespaces);
                } catch (IOException ignored) {
                    // not a readable jar: no strings from it
                }
            }
        }
        return namespaces;
    }

    private static void scanJar(JarFile jar, Set<String> namespaces) {
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            if (name.startsWith("assets/") && name.endsWith("/lang/en_us.json")) {
                String[] parts = name.split("/");
                if (parts.length == 4) {
                    namespaces.add(parts[1]);
                }
            }
        }
    }
}
