package com.torrivio.cartridge.client;

import com.torrivio.cartridge.net.RomListPayload;

import java.util.HashSet;
import java.util.Set;

/** The client's view of which ROMs the server stores, keyed by SHA-1 and kept current by
 *  {@link RomListPayload} updates. */
final class RomAvailability {
    private static final Set<String> STORED = new HashSet<>();
    /** Until the first list arrives the inventory is unknown, and nothing may be declared missing. */
    private static boolean known;

    private RomAvailability() {}

    static void onList(RomListPayload list) {
        // A replace empties the set before this update's additions.
        if (list.replace()) STORED.clear();
        STORED.addAll(list.added());
        // Removals apply after additions, so a hash listed in both ends up absent.
        list.removed().forEach(STORED::remove);
        known = true;
    }

    /** True when this client knows the library and the ROM is not in it. */
    static boolean missing(String sha1) {
        // Before any list has arrived nothing counts as missing.
        return known && !STORED.contains(sha1);
    }

    /** Forget the list; nothing is reported missing until the next one arrives. */
    static void clear() {
        STORED.clear();
        known = false;
    }
}
