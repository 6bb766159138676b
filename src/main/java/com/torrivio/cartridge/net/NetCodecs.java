/*
 * Holds hand-written encoders and decoders for session payloads: per-port input batches, lists of
 * input segments, and varint arrays. Each reader checks a count against an upper bound before it
 * allocates, and throws DecoderException when a count or port is out of range. Each writer puts
 * out the same layout its reader expects and checks no bounds itself.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.netplay.Segment;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Codecs shared by the session payloads.
 */
final class NetCodecs {
    /**
     * Upper bound on the frames in one decoded segment. It is much larger than the per-batch bound
     * in InputFramesPayload.
     */
    static final int MAX_FRAMES = 131072;
    /**
     * Upper bound on the number of segments that readSegments accepts.
     */
    private static final int MAX_SEGMENTS = 64;

    private NetCodecs() {}

    /**
     * One port's batch of button masks: written as 16-bit values unless any value needs more
     * bits, in which case every value is written as a full int.
     */
    static void writeInputs(FriendlyByteBuf buf, int[] values) {
        // Layout: a count, a wide flag, then the values. For example {1, 0x8000} is narrow at 2
        // bytes each, while {1, 0x10000} or any negative value sets the flag and every value takes
        // 4 bytes.
        buf.writeVarInt(values.length);
        boolean wide = false;
        for (int v : values) {
            wide |= (v & ~0xFFFF) != 0;
        }
        buf.writeBoolean(wide);

        for (int v : values) {
            if (wide) {
                buf.writeInt(v);
            } else {
                buf.writeShort(v);
            }
        }
    }

    /**
     * The count is checked before the array is allocated, so a huge or negative count fails
     * without allocating. Narrow values are read unsigned, so a written 0xFFFF comes back as
     * 65535, not -1.
     */
    static int[] readInputs(FriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new DecoderException("too many frames: " + n);
        }
        boolean wide = buf.readBoolean();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = wide ? buf.readInt() : buf.readUnsignedShort();
        }
        return values;
    }

    /**
     * Each segment is a signed-byte port, a varint start frame and an input batch, matching
     * readSegments.
     */
    static void writeSegments(FriendlyByteBuf buf, List<Segment> segments) {
        buf.writeVarInt(segments.size());
        for (Segment s : segments) {
            buf.writeByte(s.port());
            buf.writeVarInt(s.start());
            writeInputs(buf, s.buttons());
        }
    }

    static List<Segment> readSegments(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_SEGMENTS) {
            throw new DecoderException("too many segments: " + n);
        }
        List<Segment> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // readByte is signed, so a port byte above 127 reads as negative and is rejected by
            // the range check.
            int port = buf.readByte();
            if (port < 0 || port >= ConsoleKind.MAX_PORTS) {
                throw new DecoderException("bad port " + port);
            }
            // The start frame is read before the inputs, matching the order of writeSegments.
            out.add(new Segment(port, buf.readVarInt(), readInputs(buf, MAX_FRAMES)));
        }
        return out;
    }

    /**
     * Each value is a varint, so small non-negative values take one byte while any negative value
     * takes five.
     */
    static void writeInts(FriendlyByteBuf buf, int[] values) {
        buf.writeVarInt(values.length);
        for (int v : values) {
            buf.writeVarInt(v);
        }
    }

    /**
     * The count is checked against the caller's max before the array is allocated, in the same way
     * as readInputs.
     */
    static int[] readInts(FriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new DecoderException("too many values: " + n);
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }
}
