// Stand-in for Minecraft's RegistryAccess: the built-in registries, as a lookup.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    /** The stand-in keeps no data-driven registries: asking for one fails. */
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        throw new IllegalStateException("Missing registry: " + key);
    }
}
