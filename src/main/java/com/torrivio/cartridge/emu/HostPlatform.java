package com.torrivio.cartridge.emu;

import java.util.Locale;
import java.util.Optional;

/** A platform that {@code cartridge-host} and the cores are built for. */
public enum HostPlatform {
    LINUX_X86_64("linux-x86_64", "cartridge-host", ".so"),
    LINUX_ARM64("linux-arm64", "cartridge-host", ".so");

    /** Path segment under {@code natives/} and {@code cores/}, and key in {@code host.properties}. */
    public final String id;
    public final String hostFileName;
    public final String librarySuffix;

    HostPlatform(String id, String hostFileName, String librarySuffix) {
        this.id = id;
        this.hostFileName = hostFileName;
        this.librarySuffix = librarySuffix;
    }

    /** The platform this JVM runs on, if the mod supports it. */
    public static Optional<HostPlatform> current() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Every supported platform is Linux, so any other OS is rejected before the architecture
        // is checked.
        if (!os.startsWith("linux")) return Optional.empty();
        // JVMs spell the same architecture in different ways, so both common names are accepted
        // for each one.
        return switch (arch) {
            case "amd64", "x86_64" -> Optional.of(LINUX_X86_64);
            case "aarch64", "arm64" -> Optional.of(LINUX_ARM64);
            default -> Optional.empty();
        };
    }

    public static String unsupportedMessage() {
        // This reads the raw properties, so a property that is not set shows as null in the
        // message.
        return "Cartridge can't run games on " + System.getProperty("os.name") + " ("
                + System.getProperty("os.arch") + "): only Linux x86-64 and arm64 are supported.";
    }
}
