/*
 * Mixin accessor interface that reads and writes BlendMode's static lastApplied field; each body
 * only throws if the mixin was not applied to it.
 */
package net.zalvinex.mixin.client;

import com.mojang.blaze3d.shaders.BlendMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlendMode.class)
public interface BlendModeAccess {
    @Accessor("lastApplied")
    static BlendMode killstreak$getLastApplied() {
        throw new AssertionError("BlendMode accessor was not applied");
    }

    @Accessor("lastApplied")
    static void killstreak$setLastApplied(BlendMode mode) {
        throw new AssertionError("BlendMode accessor was not applied");
    }
}
