// Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlags (plain, working).
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();

    private FeatureFlags() {
    }
}
