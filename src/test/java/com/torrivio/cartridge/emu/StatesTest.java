/*
 * Checks that deflating a save state and inflating it gives back the same bytes. Inflating must
 * refuse truncated input, input that was never deflated, and output that would pass
 * MAX_STATE_BYTES, while a state of exactly that size is accepted.
 */
package com.torrivio.cartridge.emu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class StatesTest {

    @Test
    void roundTripAndRefusals() throws IOException {
        byte[] state = new byte[200_000];
        new Random(1).nextBytes(state);
        // The first half is filled with one repeated byte so the deflated form is guaranteed to be
        // shorter.
        Arrays.fill(state, 0, 100_000, (byte) 7);
        byte[] packed = States.deflate(state);
        assertTrue(packed.length < state.length);
        assertArrayEquals(state, States.inflate(packed));
        assertThrows(IOException.class, () -> States.inflate(Arrays.copyOf(packed, packed.length / 2)), "truncated");
        assertThrows(IOException.class, () -> States.inflate(new byte[] {1, 2, 3, 4}), "not deflated");
        // One byte past the bound of zeros compresses to very little, yet inflating it must throw
        // because the output would exceed the limit.
        byte[] bomb = States.deflate(new byte[States.MAX_STATE_BYTES + 1]);
        assertThrows(IOException.class, () -> States.inflate(bomb), "past the bound");
        assertEquals(States.MAX_STATE_BYTES, States.inflate(States.deflate(new byte[States.MAX_STATE_BYTES])).length);
    }
}
