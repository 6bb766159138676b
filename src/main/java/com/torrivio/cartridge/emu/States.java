/*
 * Deflates save states at the fastest compression level and inflates them back, refusing data that
 * is cut short, malformed or would grow past MAX_STATE_BYTES. Both methods are static and keep
 * nothing between calls; each makes its own Deflater or Inflater and ends it before returning.
 */
package com.torrivio.cartridge.emu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Compresses save states for the consoles whose states are large. */
public final class States {
    private States() {}

    /** Upper bound on an inflated state. */
    public static final int MAX_STATE_BYTES = 64 << 20;

    /**
     * The whole state is given and finish() called up front, so each deflate() call drains more
     * output into the 64 KiB buffer until finished() is true; a quarter of the input plus 64 only
     * sizes the first allocation.
     */
    public static byte[] deflate(byte[] state) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(state);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(state.length / 4 + 64);
            byte[] buffer = new byte[65536];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            // end() frees the deflater's native memory even when writing throws.
            deflater.end();
        }
    }

    /** @throws IOException if the data is not a deflated state or inflates past the bound */
    public static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 + 64);
            byte[] buffer = new byte[65536];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A round that yields nothing, is not finished and cannot go on without more input
                // or a preset dictionary would spin forever, so it is reported as truncated.
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated state");
                }
                // Checked before each write, so the output never exceeds 67,108,864 bytes.
                if (out.size() + n > MAX_STATE_BYTES) {
                    throw new IOException("state inflates past " + MAX_STATE_BYTES + " bytes");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("bad state data", e);
        } finally {
            inflater.end();
        }
    }
}
