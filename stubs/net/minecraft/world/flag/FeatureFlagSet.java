// Stand-in for Minecraft 1.21.1's net.minecraft.world.flag.FeatureFlagSet (plain, working).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
