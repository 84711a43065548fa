/*
 * Rewrites each one-argument FileReader and FileWriter construction inside the two targeted config
 * classes so that they read and write UTF-8 instead of the platform default charset. @Pseudo and
 * require = 0 let the mixin apply without error when those classes are absent or contain no such
 * construction.
 */
package net.zalvinex.mixin.compat;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(
        targets = {
                "org.mods.gd656killicon.client.config.ElementConfigManager",
                "org.mods.gd656killicon.client.config.ClientConfigManager"
        },
        remap = false
)
public abstract class Gd656ConfigEncodingMixin {
    @Redirect(
            method = "*",
            at = @At(
                    value = "NEW",
                    target = "(Ljava/io/File;)Ljava/io/FileReader;",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static FileReader zalvinex$readGdConfigUtf8(File file) throws IOException {
        // The handler is static because it replaces a constructor call; it receives the same File
        // the original code passed, so only the charset changes.
        return new FileReader(file, StandardCharsets.UTF_8);
    }

    @Redirect(
            method = "*",
            at = @At(
                    value = "NEW",
                    target = "(Ljava/io/File;)Ljava/io/FileWriter;",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static FileWriter zalvinex$writeGdConfigUtf8(File file) throws IOException {
        // Writes must match reads, or text saved in UTF-8 would come back garbled under another
        // default charset.
        return new FileWriter(file, StandardCharsets.UTF_8);
    }
}
