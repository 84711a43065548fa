// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.shaders.BlendMode (plain, working).
package com.mojang.blaze3d.shaders;

/** A shader's blend mode; {@code lastApplied} is the one last set, as the game caches it (read by a mixin accessor). */
public class BlendMode {
    private static BlendMode lastApplied;
}
