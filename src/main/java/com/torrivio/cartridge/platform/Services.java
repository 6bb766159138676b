package com.torrivio.cartridge.platform;

import com.torrivio.cartridge.Cartridge;

import java.util.ServiceLoader;

/**
 * Entry point shared code uses to reach loader-specific implementations. Each
 * loader provides implementations of the interfaces here, registered via
 * {@code META-INF/services}, and {@link ServiceLoader} finds them, so common code
 * never imports loader classes.
 */
public final class Services {

    /**
     * Loaded in declaration order when this class first initializes. A failed lookup surfaces as
     * ExceptionInInitializerError.
     */
    public static final PlatformHelper PLATFORM = load(PlatformHelper.class);
    public static final RegistryHelper REGISTRY = load(RegistryHelper.class);
    public static final NetworkHelper NETWORK = load(NetworkHelper.class);

    private Services() {}

    /** Loads and instantiates the registered implementation of [type], or fails loudly. */
    public static <T> T load(Class<T> type) {
        // Searches this class's loader, not the context loader. Only the first registered provider
        // is used.
        T service = ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
        Cartridge.LOGGER.debug("Loaded {} for {}", service, type.getName());
        return service;
    }
}
