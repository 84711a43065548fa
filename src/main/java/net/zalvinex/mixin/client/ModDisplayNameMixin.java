/*
 * Redirects each getDisplayName call on mod metadata inside NeoForge's mod list screen, its sort
 * types and its list entries to KillstreakDisplayName. Shown and sorted names then both come from
 * that one method.
 */
package net.zalvinex.mixin.client;

import net.zalvinex.render.KillstreakDisplayName;
import net.neoforged.neoforgespi.language.IModInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = {"net.neoforged.neoforge.client.gui.ModListScreen",
        "net.neoforged.neoforge.client.gui.ModListScreen$SortType",
        "net.neoforged.neoforge.client.gui.widget.ModListWidget$ModEntry"}, remap = false)
public abstract class ModDisplayNameMixin {
    @Redirect(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforgespi/language/IModInfo;getDisplayName()Ljava/lang/String;",
            remap = false), remap = false, require = 1)
    private static String zalvinex$localizedName(IModInfo info) {
        // Receives the IModInfo instance the redirected call was made on.
        return KillstreakDisplayName.forMod(info);
    }
}
