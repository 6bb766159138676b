package com.torrivio.cartridge.config;

import com.torrivio.cartridge.platform.Services;

import java.nio.file.Path;

/**
 * The whole mod's settings, in two files:
 *
 * <ul>
 *   <li>{@code cartridge_mod-server.json5}: the server's limits, reachable as {@link #server()}.</li>
 *   <li>{@code cartridge_mod-client.json5}: a player's own settings and control layouts,
 *       loaded on first use if nothing loaded them before.</li>
 * </ul>
 */
public final class CartridgeConfig {

    /**
     * Both files' paths are fixed when this class loads, so the platform's game directory must be
     * available by then.
     */
    private static final SettingsFile<ServerSettings> SERVER = new SettingsFile<>(
            configDir().resolve("cartridge_mod-server.json5"), ServerSettings.class, ServerSettings::new);

    private static final SettingsFile<ClientSettings> CLIENT = new SettingsFile<>(
            configDir().resolve("cartridge_mod-client.json5"), ClientSettings.class, ClientSettings::new);

    /** The server's copy, as received; never persisted. */
    private static volatile ServerSettings synced = new ServerSettings();

    /**
     * Only loadClient sets this, and client() loads on its first call.
     */
    private static boolean clientLoaded;

    private CartridgeConfig() {
    }

    /** Loads the server's settings, clamps them and writes them back. */
    public static void loadServer() {
        SERVER.load();
        SERVER.instance().clamp();
        // Saving after clamping writes the corrected values back, so an out-of-range entry in the
        // file is replaced.
        SERVER.save();
    }

    /** Loads the client's settings, cleans them and writes them back. */
    public static void loadClient() {
        CLIENT.load();
        CLIENT.instance().clean();
        CLIENT.save();
        // Set last: if loading or saving throws, the next client() call tries again.
        clientLoaded = true;
    }

    public static ServerSettings server() {
        return SERVER.instance();
    }

    public static ServerSettings serverDefaults() {
        return SERVER.defaults();
    }

    /** Writes back the server's settings. */
    public static void saveServer() {
        SERVER.instance().clamp();
        SERVER.save();
    }

    /** The limits received from the server; the defaults until some arrive. */
    public static ServerSettings synced() {
        return synced;
    }

    public static void setSynced(ServerSettings settings) {
        // clamp() works in place and returns the same object; null falls back to the defaults.
        synced = settings != null ? settings.clamp() : new ServerSettings();
    }

    public static ClientSettings client() {
        if (!clientLoaded) {
            loadClient();
        }
        return CLIENT.instance();
    }

    public static ClientSettings clientDefaults() {
        return CLIENT.defaults();
    }

    public static void saveClient() {
        CLIENT.instance().clean();
        CLIENT.save();
    }

    private static Path configDir() {
        return Services.PLATFORM.gameDir().resolve("config");
    }
}
