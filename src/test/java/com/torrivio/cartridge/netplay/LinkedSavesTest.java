/*
 * Checks that LinkedSaves packs a list of byte arrays into one buffer and that unpack gives back
 * null whenever the expected count, the lengths or the trailing bytes do not match.
 */
package com.torrivio.cartridge.netplay;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class LinkedSavesTest {

    @Test
    void packsAndRefusesWhatDoesNotAddUp() {
        byte[] packed = LinkedSaves.pack(List.of(new byte[] {1, 2, 3}, new byte[0], new byte[] {4}));
        // Each entry takes a 4-byte length plus its bytes: 3 × 4 + (3 + 0 + 1) = 16.
        assertEquals(3 * 4 + 4, packed.length);
        List<byte[]> back = LinkedSaves.unpack(packed, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, back.get(0));
        // An empty entry is kept as an empty array, not dropped.
        assertArrayEquals(new byte[0], back.get(1));
        assertArrayEquals(new byte[] {4}, back.get(2));
        assertNull(LinkedSaves.unpack(packed, 4), "fewer entries than asked");
        assertNull(LinkedSaves.unpack(packed, 2), "bytes trail the last entry");
        assertNull(LinkedSaves.unpack(Arrays.copyOf(packed, packed.length - 1), 3), "length runs past the data");
        // Setting the top bit of the first byte turns the first length prefix into a negative int.
        packed[0] = (byte) 0x80;
        assertNull(LinkedSaves.unpack(packed, 3), "negative length");
    }
}
