package com.torrivio.cartridge.emu;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Client-side mapping of one console's shared-memory region, layout version 1, little-endian.
 *
 * <pre>
 * 0       i32 magic
 * 4       i32 layout version
 * 12      i32 video offset
 * 20      i32 audio offset
 * 24      i32 audio capacity (samples)
 * 32      u64 video sequence counter (odd while writing)
 * 40      u64 frame counter
 * 48, 52  i32 frame width, height
 * 64      u64 audio write position (in samples)
 * 72, 80  fps, sample rate
 * </pre>
 */
public final class SharedMemory implements AutoCloseable {
    /**
     * Checked at offset 0 on open; a region with any other value is refused.
     */
    public static final int MAGIC = 1297303619;
    public static final int LAYOUT_VERSION = 1;
    /** Full region size in bytes; map the file with exactly this length. */
    public static final int SIZE = 1298432;
    /** Region files end with this suffix. */
    public static final String FILE_SUFFIX = ".shm";

    /** Reads the 64-bit counters of the region. */
    private static final VarHandle LONG = MethodHandles
            .byteBufferViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Header offsets from the layout table above; the writing side must use the same ones.
     */
    private static final int VIDEO_SEQ = 32;
    private static final int FRAME_COUNT = 40;
    private static final int WIDTH = 48;
    private static final int HEIGHT = 52;
    private static final int AUDIO_WRITE = 64;
    private static final int FPS = 72;
    private static final int SAMPLE_RATE = 80;

    /**
     * A frame's geometry and sequence. Readers must size their uploads from the frame they
     * actually read.
     */
    public record Frame(int width, int height, long sequence) {
    }

    /**
     * {@code sun.misc.Unsafe.invokeCleaner}, bound once via reflection; {@code null} when
     * unavailable, in which case the mapping is left to the garbage collector.
     */
    private static final MethodHandle UNMAP = findUnmap();

    private final MappedByteBuffer buffer;
    private final int videoOffset;
    private final int audioOffset;
    private final int audioCapacity;
    private boolean closed;

    private SharedMemory(MappedByteBuffer buffer) throws IOException {
        this.buffer = buffer;
        // Set before the first getInt, since every header field is little-endian; the LONG handle
        // carries its own byte order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != MAGIC || buffer.getInt(4) != LAYOUT_VERSION) {
            throw new IOException("unexpected shared-memory layout");
        }
        // Offsets and capacity are read once at open; later changes by the writer are not seen.
        this.videoOffset = buffer.getInt(12);
        this.audioOffset = buffer.getInt(20);
        this.audioCapacity = buffer.getInt(24);
    }

    /** Maps the region file read-write; throws when the layout does not match. */
    static SharedMemory open(Path file) throws IOException {
        // The mapping stays valid after the channel is closed.
        try (var channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            var mapped = channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
            try {
                return new SharedMemory(mapped);
            } catch (IOException exception) {
                // A rejected mapping is released at once instead of staying mapped until garbage
                // collection.
                unmap(mapped);
                throw exception;
            }
        }
    }

    /** Where region files live: {@code /dev/shm} on Linux x86-64 when present, else {@code cartridge_mod/run}. */
    public static Path directory(Path gameDir) {
        Path devShm = Path.of("/dev/shm");
        // An unknown platform maps to null and takes the game-directory path.
        if (HostPlatform.current().orElse(null) == HostPlatform.LINUX_X86_64 && Files.isDirectory(devShm)) {
            return devShm;
        }
        return gameDir.resolve("cartridge_mod").resolve("run");
    }

    /** Best-effort deletion of region files starting with {@code prefix}. */
    public static void cleanStale(Path dir, String prefix) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Glob match, e.g. prefix "console-" matches "console-3.shm"; failures are ignored because
        // stale files are only an inconvenience.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, prefix + "*" + FILE_SUFFIX)) {
            for (Path file : files) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The current video sequence with the writing bit cleared, or 0 once closed. */
    public synchronized long frameSequence() {
        // Clearing bit 0 yields the last completed frame, e.g. 7 during a write reads as 6.
        return closed ? 0 : (long) LONG.getAcquire(buffer, VIDEO_SEQ) & ~1;
    }

    /**
     * Copies the current frame into {@code target} with seqlock-consistent reads; bytes past
     * {@code width*height*4} are stale capacity and must not be uploaded. Returns {@code null}
     * when closed, when the frame size is invalid for the region, or when four attempts raced
     * a write.
     */
    public synchronized Frame readFrame(ByteBuffer target) {
        if (closed) {
            return null;
        }
        // Bounded retries, so a writer stuck mid-frame makes this return null rather than spin
        // forever.
        for (int attempt = 0; attempt < 4; attempt++) {
            long before = (long) LONG.getAcquire(buffer, VIDEO_SEQ);
            // Odd means the writer is mid-frame, so nothing is read on this attempt.
            if ((before & 1) != 0) {
                Thread.onSpinWait();
                continue;
            }
            int width = buffer.getInt(WIDTH);
            int height = buffer.getInt(HEIGHT);
            // Four bytes per pixel, e.g. 256x240 gives 245760 bytes; the frame must fit between
            // videoOffset and SIZE.
            int bytes = width * height * 4;
            if (bytes <= 0 || bytes > SIZE - videoOffset) {
                return null;
            }
            // clear() sets the limit to capacity; the absolute put leaves position unchanged and
            // throws IndexOutOfBoundsException if target is smaller than bytes.
            target.clear();
            target.put(0, buffer, videoOffset, bytes);
            // Keeps the pixel reads from moving after the second sequence read.
            VarHandle.acquireFence();
            // An unchanged sequence means no write started or finished during the copy, so the
            // pixels form one whole frame.
            if ((long) LONG.getOpaque(buffer, VIDEO_SEQ) == before) {
                return new Frame(width, height, before);
            }
        }
        return null;
    }

    /** The audio write position in samples, or 0 once closed. */
    public synchronized long audioPosition() {
        return closed ? 0 : (long) LONG.getAcquire(buffer, AUDIO_WRITE);
    }

    /**
     * Copies interleaved stereo s16 samples from position {@code from} into {@code out},
     * clamped to the most recent {@code capacity} and to how much {@code out} holds; returns
     * the position after the last copied sample (pass it back next call).
     */
    public synchronized long readAudio(long from, short[] out) {
        if (closed) {
            return from;
        }
        long end = audioPosition();
        // A reader more than a full buffer behind skips ahead, since older samples are already
        // overwritten, e.g. capacity 4096, end 10000, from 2000 gives start 5904.
        long start = Math.max(from, end - audioCapacity);
        // out holds two shorts per sample; the max with 0 covers a from beyond end.
        long count = Math.max(0, Math.min(end - start, out.length / 2));
        for (long i = 0; i < count; i++) {
            // The mask wraps only if audioCapacity is a power of two; each stereo sample is 4
            // bytes, left then right.
            int slot = audioOffset + (int) ((start + i) & (audioCapacity - 1)) * 4;
            out[(int) i * 2] = buffer.getShort(slot);
            out[(int) i * 2 + 1] = buffer.getShort(slot + 2);
        }
        return start + count;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set before unmapping, so synchronized readers that check closed never touch the released
        // buffer.
        closed = true;
        // Best-effort: without the unmap handle the mapping is left to the garbage collector.
        unmap(buffer);
    }

    private static void unmap(MappedByteBuffer mapped) {
        if (UNMAP == null) {
            return;
        }
        try {
            // invokeExact needs the static type to match (ByteBuffer)void exactly, hence the cast.
            UNMAP.invokeExact((ByteBuffer) mapped);
        } catch (Throwable ignored) {
        }
    }

    private static MethodHandle findUnmap() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            // Bound to the Unsafe instance, so calls take only the buffer.
            return MethodHandles.lookup()
                    .findVirtual(unsafeClass, "invokeCleaner",
                            MethodType.methodType(void.class, ByteBuffer.class))
                    .bindTo(theUnsafe.get(null));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any failure, including access being denied at run time, leaves unmapping disabled.
            return null;
        }
    }

}
