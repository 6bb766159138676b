package com.torrivio.cartridge.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a picked file into the bytes, system and title written to a cartridge. Registered per media id.
 */
@FunctionalInterface
public interface GamePreparer {
    /**
     * @param data   the game bytes, or null when not ready
     * @param system the system id, or null
     * @param wants  files still needed; empty unless {@link #needs} made it
     */
    record Prepared(@Nullable byte[] data, @Nullable String system, @Nullable String title,
                    Component message, List<String> wants) {
        public static Prepared ready(byte[] data, String system, String title, Component message) {
            return new Prepared(data, system, title, message, List.of());
        }

        public static Prepared needs(List<String> wants, Component message) {
            // List.copyOf keeps the result unaffected by later changes to the caller's list. It
            // throws on null elements.
            return new Prepared(null, null, null, message, List.copyOf(wants));
        }

        public static Prepared error(Component message) {
            return new Prepared(null, null, null, message, List.of());
        }

        /**
         * needs and error are both not ready. They differ only in whether wants is empty.
         */
        public boolean ready() {
            return data != null;
        }
    }

    Prepared prepare(Path source, byte[] file, List<Path> extras) throws IOException;

    /** Preparers by media id. */
    Map<String, GamePreparer> BY_MEDIA = new ConcurrentHashMap<>();

    static void register(String mediaId, GamePreparer preparer) {
        BY_MEDIA.put(mediaId, preparer);
    }
}
