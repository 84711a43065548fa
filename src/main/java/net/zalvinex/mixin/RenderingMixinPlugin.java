/*
 * Mixin config plugin that checks once, at load, whether the Sodium mod is present. If it is, one
 * vanilla terrain-origin mixin is filtered out, and every other mixin in the config is applied
 * unchanged.
 */
package net.zalvinex.mixin;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class RenderingMixinPlugin implements IMixinConfigPlugin {
    private boolean sodiumTerrain;

    @Override
    public void onLoad(String mixinPackage) {
        // Set in onLoad, which runs before shouldApplyMixin is asked about each mixin, so the flag
        // is ready by then.
        sodiumTerrain = FMLLoader.getLoadingModList().getMods().stream()
                .anyMatch(mod -> mod.getModId().equals("sodium"));
        if (sodiumTerrain) {
            MixinService.getService().getLogger("zalvinex").info(
                    "Sodium terrain renderer detected: using its camera origin and skipping vanilla terrain redirects.");
        }
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixinName) {
        // Matches the fully qualified mixin class name, so renaming or moving
        // RemoteTerrainOriginMixin would stop it being skipped.
        return !sodiumTerrain || !mixinName.equals("net.zalvinex.mixin.RemoteTerrainOriginMixin");
    }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixinName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String target, ClassNode targetClass, String mixinName, IMixinInfo mixinInfo) {}
}
