// Stand-in for Minecraft's FeatureFlags: only the vanilla set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(1);
}
