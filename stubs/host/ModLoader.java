// Stand-in for the mod-loading half of NeoForge 21.1's FML launcher (plain, working).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod as NeoForge's FML does: reads its metadata, builds the mod bus, constructs the {@code @Mod} class,
 * registers the {@code @EventBusSubscriber} classes for the current side, loads the configs and posts the
 * registration and setup events in NeoForge's order. The server half calls {@link #loadServerConfigs(Path)}
 * before it posts ServerAboutToStartEvent and {@link #unloadServerConfigs()} once it stopped.
 */
public final class ModLoader {
    public static final String MOD_ID = "zalvinex";
    private static final String MOD_PACKAGE = "net/zalvinex/";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";

    private static ModInfo modInfo;
    private static Dist dist;
    private static IEventBus modBus;
    private static ModContainer container;
    private static Object mod;
    private static Path configDir;
    private static final Map<ModConfig, Path> CONFIG_FILES = new HashMap<>();
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();

    private ModLoader() {
    }

    /**
     * Reads {@code META-INF/neoforge.mods.toml} from the class path and lists the mod in FMLLoader's loading mod
     * list (mixin config plugins ask for it before the mod loads). Runs once.
     */
    public static synchronized void discover() {
        if (modInfo != null) {
            return;
        }
        String displayName = MOD_ID;
        String version = "0";
        URL metadata = loader().getResource("META-INF/neoforge.mods.toml");
        if (metadata != null) {
            try (InputStream in = metadata.openStream()) {
                CommentedConfig toml = TomlFormat.instance().createParser()
                        .parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<Config> mods = toml.getOrElse("mods", Collections.emptyList());
                for (Config entry : mods) {
                    if (MOD_ID.equals(entry.get("modId"))) {
                        displayName = entry.getOrElse("displayName", displayName);
                        version = String.valueOf(entry.getOrElse("version", version));
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException("Cannot read " + metadata, failure);
            }
        }
        modInfo = new ModInfo(MOD_ID, displayName, version);
        FMLLoader.getLoadingModList().getMods().add(modInfo);
    }

    /**
     * Loads the mod for {@code side}: mod bus, construction, event subscribers, client/common configs (files under
     * {@code <gameDir>/config/}; server configs hold their defaults until a world opens), registries, entity
     * attributes, payload handlers, common setup and, on the client, client setup. Runs once a JVM; a later call
     * with the same side and folder does nothing.
     */
    public static synchronized void load(Dist side, Path gameDir) {
        if (modBus != null) {
            // Mods load once a JVM (the registries are filled for good); a second start reuses the loaded mod.
            if (side != dist || !gameDir.resolve("config").equals(configDir)) {
                throw new IllegalStateException("The mod is already loaded for " + dist + " from " + configDir);
            }
            return;
        }
        dist = side;
        FMLEnvironment.dist = side;
        configDir = gameDir.resolve("config");
        discover();
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(modInfo);
        ModList.get().add(container);

        List<String> classNames = scanModClasses();
        mod = construct(findModClass(classNames));
        registerSubscribers(classNames);

        for (ModConfig config : container.getConfigs()) {
            switch (config.getType()) {
                case CLIENT -> {
                    if (side == Dist.CLIENT) {
                        loadFile(config, configDir.resolve(config.getFileName()));
                    }
                }
                case COMMON -> loadFile(config, configDir.resolve(config.getFileName()));
                // SERVER values read as their defaults until a world opens, whereas NeoForge
                // throws on reading a config value before its file is loaded.
                case SERVER -> config.getSpec().loadDefaults();
            }
        }

        postRegistries();
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (side == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        }
    }

    /** Loads every SERVER config from {@code <worldDir>/serverconfig/<file>} (writing defaults when absent). */
    public static synchronized void loadServerConfigs(Path worldDir) {
        for (ModConfig config : container().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                loadFile(config, worldDir.resolve("serverconfig").resolve(config.getFileName()));
            }
        }
    }

    /** Puts the SERVER configs back to their in-memory defaults once the world closed. */
    public static synchronized void unloadServerConfigs() {
        for (ModConfig config : container().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                CONFIG_FILES.remove(config);
                // Reads after the world closed still give defaults here, whereas NeoForge unloads
                // the config so they throw.
                config.getSpec().loadDefaults();
            }
        }
    }

    /** Reads a loaded config's file again (as after an edit on disk) and posts ModConfigEvent.Reloading. */
    public static synchronized void reloadConfig(ModConfig config) {
        // Disk edits reach the mod only through this call, whereas NeoForge watches config files
        // and reloads them by itself.
        Path file = CONFIG_FILES.get(config);
        if (file == null) {
            throw new IllegalStateException("Config " + config.getFileName() + " is not loaded from a file");
        }
        config.getSpec().load(file);
        modBus.post(new ModConfigEvent.Reloading(config));
    }

    /** The file a config was loaded from, or null while it holds only its defaults. */
    public static synchronized Path configFile(ModConfig config) {
        return CONFIG_FILES.get(config);
    }

    public static IEventBus modBus() {
        return requireLoaded(modBus);
    }

    public static ModContainer container() {
        return requireLoaded(container);
    }

    /** The constructed {@code @Mod} instance. */
    public static Object mod() {
        return requireLoaded(mod);
    }

    public static Dist dist() {
        return requireLoaded(dist);
    }

    /** The {@code @EventBusSubscriber} classes registered for this side, in registration order. */
    public static List<Class<?>> subscribers() {
        return Collections.unmodifiableList(SUBSCRIBERS);
    }

    private static <T> T requireLoaded(T value) {
        if (value == null) {
            throw new IllegalStateException("The mod is not loaded; call ModLoader.load first");
        }
        return value;
    }

    private static void loadFile(ModConfig config, Path file) {
        config.getSpec().load(file);
        CONFIG_FILES.put(config, file);
        modBus.post(new ModConfigEvent.Loading(config));
    }

    /**
     * One RegisterEvent per registry, in the order the game creates its registries (which NeoForge follows):
     * sounds, blocks, entity types, items, menus, creative tabs, armour materials.
     */
    private static void postRegistries() {
        postRegistry(Registries.SOUND_EVENT, BuiltInRegistries.SOUND_EVENT);
        postRegistry(Registries.BLOCK, BuiltInRegistries.BLOCK);
        postRegistry(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        postRegistry(Registries.ITEM, BuiltInRegistries.ITEM);
        postRegistry(Registries.MENU, BuiltInRegistries.MENU);
        postRegistry(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB);
        postRegistry(Registries.ARMOR_MATERIAL, BuiltInRegistries.ARMOR_MATERIAL);
        // NeoForge posts a RegisterEvent for every registry, but only the seven above are posted
        // here, so whatever unfiredRegistries still lists fails the load.
        List<ResourceKey<?>> unfired = DeferredRegister.unfiredRegistries();
        if (!unfired.isEmpty()) {
            throw new IllegalStateException("No stand-in registry posts a RegisterEvent for " + unfired);
        }
    }

    private static void postRegistry(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        modBus.post(new RegisterEvent(key, registry));
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }

    /**
     * Names of the mod's classes that carry {@code @Mod} or {@code @EventBusSubscriber}: every class file under
     * net/zalvinex in each class-path folder or jar is read, and only the ones whose constant pool names one of
     * the two annotations are kept (so nothing else is loaded). Mixin classes are left out.
     */
    private static List<String> scanModClasses() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources(MOD_PACKAGE);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    scanJar(root, names);
                } else {
                    scanFolder(Paths.get(root.toURI()), names);
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot scan the mod's classes", failure);
        } catch (URISyntaxException failure) {
            throw new IllegalStateException("Cannot scan the mod's classes", failure);
        }
        return new ArrayList<>(names);
    }

    private static void scanFolder(Path root, TreeSet<String> names) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String relative = root.relativize(file).toString().replace('\\', '/');
                if (relative.endsWith(".class") && annotated(Files.readAllBytes(file))) {
                    addName(MOD_PACKAGE + relative, names);
                }
            }
        }
    }

    private static void scanJar(URL root, TreeSet<String> names) throws IOException {
        JarURLConnection connection = (JarURLConnection) root.openConnection();
        connection.setUseCaches(false);
        try (JarFile jar = connection.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(MOD_PACKAGE) && name.endsWith(".class")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (annotated(in.readAllBytes())) {
                            addName(name, names);
                        }
                    }
                }
            }
        }
    }

    private static void addName(String path, TreeSet<String> names) {
        if (!path.startsWith(MOD_PACKAGE + "mixin/")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static boolean annotated(byte[] classFile) {
        return contains(classFile, SUBSCRIBER_DESC) || contains(classFile, MOD_DESC);
    }

    private static boolean contains(byte[] data, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, loader());
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException("Cannot load mod class " + name, failure);
        }
    }

    private static Class<?> findModClass(List<String> classNames) {
        for (String name : classNames) {
            Mod annotation = load(name).getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(MOD_ID)) {
                return load(name);
            }
        }
        throw new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class on the class path");
    }

    /** Calls the mod's constructor with the arguments FML offers: the mod bus, the container and the side. */
    private static Object construct(Class<?> modClass) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Unsupported mod constructor argument " + types[i]);
            }
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            // Constructor failures are rethrown as they are, whereas FML wraps them in a
            // ModLoadingException.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Failed to construct " + modClass.getName(), cause);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Failed to construct " + modClass.getName(), failure);
        }
    }

    /** Registers each subscriber of this mod whose sides include the current one, on the mod or the game bus. */
    private static void registerSubscribers(List<String> classNames) {
        for (String name : classNames) {
            Class<?> type = load(name);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) {
                continue;
            }
            if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(MOD_ID)) {
                continue;
            }
            if (!Arrays.asList(subscriber.value()).contains(dist)) {
                continue;
            }
            IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
            bus.register(type);
            SUBSCRIBERS.add(type);
        }
    }
}
