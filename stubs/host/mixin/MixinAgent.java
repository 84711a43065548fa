// Stand-in for the Mixin half of NeoForge 21.1's launcher: applies the mods' mixin configs as classes load (plain, working).
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * A Java agent ({@code -javaagent:}, the jar Maven builds in process-classes): before the game's main class loads,
 * it starts Mixin on {@link HostMixinService}, adds every {@code [[mixins]] config} that a
 * {@code META-INF/neoforge.mods.toml} on the class path names, and runs each class that the game's class loader
 * defines through Mixin's transformer. A mixin that fails to apply is printed (the JVM drops a transformer's errors).
 */
public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        MixinBootstrap.init();
        ClassLoader game = MixinAgent.class.getClassLoader();
        Enumeration<URL> metadata = game.getResources("META-INF/neoforge.mods.toml");
        while (metadata.hasMoreElements()) {
            try (InputStream in = metadata.nextElement().openStream()) {
                Config toml = TomlFormat.instance().createParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (Config mixins : toml.<List<Config>>getOrElse("mixins", Collections.emptyList())) {
                    Mixins.addConfiguration(mixins.get("config"));
                }
            }
        }
        HostMixinService service = (HostMixinService) MixinService.getService();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader != game || name == null || domain == null || domain.getCodeSource() == null) {
                    return null; // not a class file of the game's class path (JDK proxies, hidden classes)
                }
                String className = name.replace('/', '.');
                try {
                    byte[] result = service.transformer().transformClassBytes(className, className, bytes);
                    return result == bytes ? null : result;
                } catch (Throwable failure) {
                    failure.printStackTrace();
                    return null;
                } finally {
                    service.loaded.add(className);
                }
            }
        });
    }
}
