/*
 * Carries a console's recorded inputs for one game and boot: a list of segments plus two parallel
 * event lists. The hand-written write and read are joined by CustomPacketPayload.codec and must
 * keep the same field order: game key, boot id, present, segments, event frames, then event flags.
 * Read rejects event lists of unequal length, so index i of eventFrames and eventFlags always
 * describes the same event in a decoded payload.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.netplay.Segment;

import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A console's input record up to {@code present}: its segments plus matching lists of event frames and
 * event flags.
 */
public record SessionInputsPayload(GameKey game, int bootId, double present, List<Segment> segments,
                                   int[] eventFrames, int[] eventFlags) implements CustomPacketPayload {
    /** An upper bound on each event list read, keeping a malformed packet from allocating without limit. */
    private static final int MAX_EVENTS = 4096;

    public static final CustomPacketPayload.Type<SessionInputsPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_inputs"));

    public static final StreamCodec<FriendlyByteBuf, SessionInputsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SessionInputsPayload::write, SessionInputsPayload::read);

    /**
     * Callers must pass event arrays of equal length, because read rejects any packet where they
     * differ.
     */
    private void write(FriendlyByteBuf buf) {
        GameKey.STREAM_CODEC.encode(buf, game);
        buf.writeInt(bootId);
        buf.writeDouble(present);
        NetCodecs.writeSegments(buf, segments);
        NetCodecs.writeInts(buf, eventFrames);
        NetCodecs.writeInts(buf, eventFlags);
    }

    private static SessionInputsPayload read(FriendlyByteBuf buf) {
        GameKey game = GameKey.STREAM_CODEC.decode(buf);
        int bootId = buf.readInt();
        double present = buf.readDouble();
        List<Segment> segments = NetCodecs.readSegments(buf);
        // Both lists are read with the same MAX_EVENTS cap.
        int[] frames = NetCodecs.readInts(buf, MAX_EVENTS);
        int[] flags = NetCodecs.readInts(buf, MAX_EVENTS);
        // Throwing DecoderException fails the decode of the whole packet instead of building a
        // payload whose events do not pair up.
        if (frames.length != flags.length) throw new DecoderException("event lists differ");
        return new SessionInputsPayload(game, bootId, present, segments, frames, flags);
    }

    @Override
    public Type<SessionInputsPayload> type() {
        return TYPE;
    }
}
