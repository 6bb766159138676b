/*
 * Describes each emulator core as an immutable record of name, version, marker, pinned core
 * options and a class, with one shared constant per core that the ConsoleKind builders use. The
 * option maps here form the base that each console's own options override key by key. fileName
 * turns the name into the core library's file name for a host platform.
 */
package com.torrivio.cartridge.emu;

import java.util.Map;

/** The emulator core behind a console, with its version, marker, and pinned options. */
public record CoreSpec(String name, String version, String marker, Map<String, String> options,
                       Class<?> jar) {
    /**
     * The shorter constructor, used by every constant here, fills jar with CoreSpec.class.
     */
    public CoreSpec(String name, String version, String marker, Map<String, String> options) {
        this(name, version, marker, options, CoreSpec.class);
    }

    /** The core's library file name on a platform. */
    public String fileName(HostPlatform platform) {
        // For MGBA this gives mgba_libretro followed by the platform's library suffix; the name is
        // used exactly as stored.
        return name + "_libretro" + platform.librarySuffix;
    }

    /**
     * Map.of builds an unmodifiable map and throws during class initialization on a repeated key
     * or a null.
     */
    public static final CoreSpec FCEUMM = new CoreSpec("fceumm", "fceumm 7a542da", "(SVN) 7a542da",
            Map.of("fceumm_zapper_mode", "clightgun", "fceumm_show_crosshair", "disabled"));

    /**
     * An empty map, so every option for kinds on this core comes from their builders.
     */
    public static final CoreSpec SNES9X = new CoreSpec("snes9x", "snes9x fae2fea", "1.63 fae2fea", Map.of());

    /**
     * A single pinned option; the console on this core adds none.
     */
    public static final CoreSpec GENESIS_PLUS_GX = new CoreSpec("genesis_plus_gx", "genesis_plus_gx 58c3414",
            "v1.7.4 58c3414", Map.of("genesis_plus_gx_bios", "disabled"));

    /** Link and its screen layout are overridden by the consoles that use them. */
    public static final CoreSpec SAMEBOY = new CoreSpec("sameboy", "sameboy 8230189", "1.0.3 8230189", Map.of(
            "sameboy_rtc", "accurate", "sameboy_border", "Super Game Boy only", "sameboy_rumble", "never",
            "sameboy_link", "disabled",
            "sameboy_audio_interference", "0",
            "sameboy_high_pass_filter_mode", "accurate"));

    /**
     * Nine pairs, within the ten pairs that Map.of accepts.
     */
    public static final CoreSpec MGBA = new CoreSpec("mgba", "mgba 7a12d6d", "0.11-212-7a12d6d",
            Map.of("mgba_use_bios", "OFF",
                    "mgba_skip_bios", "OFF",
                    "mgba_force_gbp", "OFF",
                    "mgba_solar_sensor_level", "0",
                    "mgba_frameskip", "disabled",
                    "mgba_interframe_blending", "OFF",
                    "mgba_color_correction", "OFF",
                    "mgba_audio_low_pass_filter", "disabled",
                    "mgba_idle_optimization", "Remove Known"));

    /**
     * Twenty-two entries are more than the Map.of overloads accept, so Map.ofEntries is used; it
     * likewise rejects repeated keys and nulls.
     */
    public static final CoreSpec MUPEN64PLUS_NEXT = new CoreSpec("mupen64plus_next",
            "mupen64plus_next 12edd2c", "3.0-Vulkan 12edd2c",
            Map.ofEntries(
                    Map.entry("mupen64plus-rdp-plugin", "angrylion"),
                    Map.entry("mupen64plus-rsp-plugin", "parallel"),
                    Map.entry("mupen64plus-cpucore", "dynamic_recompiler"),
                    Map.entry("mupen64plus-angrylion-multithread", "all threads"),
                    Map.entry("mupen64plus-angrylion-sync", "Low"),
                    Map.entry("mupen64plus-angrylion-vioverlay", "Filtered"),
                    Map.entry("mupen64plus-angrylion-overscan", "disabled"),
                    Map.entry("mupen64plus-alt-map", "True"),
                    Map.entry("mupen64plus-astick-deadzone", "0"),
                    Map.entry("mupen64plus-astick-sensitivity", "100"),
                    Map.entry("mupen64plus-pak1", "memory"),
                    Map.entry("mupen64plus-pak2", "memory"),
                    Map.entry("mupen64plus-pak3", "memory"),
                    Map.entry("mupen64plus-pak4", "memory"),
                    Map.entry("mupen64plus-ForceDisableExtraMem", "False"),
                    Map.entry("mupen64plus-IgnoreTLBExceptions", "False"),
                    Map.entry("mupen64plus-CountPerOp", "0"),
                    Map.entry("mupen64plus-CountPerOpDenomPot", "0"),
                    Map.entry("mupen64plus-virefresh", "Auto"),
                    Map.entry("mupen64plus-Framerate", "Original"),
                    Map.entry("mupen64plus-FrameDuping", "False"),
                    Map.entry("mupen64plus-aspect", "4:3")));
}
