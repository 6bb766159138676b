package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.emu.ConsoleKind;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * A session's state as sent to clients: its status, timeline position and member count, and for each port
 * the holder, start and round-trip time. {@code source} may be {@code null}.
 */
public record SessionStatePayload(GameKey game, int bootId, int status, double present, int members,
                                  UUID[] holders, int[] starts, int[] rtts, @Nullable UUID source)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionStatePayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_state"));

    public static final StreamCodec<FriendlyByteBuf, SessionStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(SessionStatePayload::write, SessionStatePayload::read);

    /** The number of ports carried. */
    public int ports() {
        // Taken from holders. starts and rtts must be at least this long, since write indexes them
        // by the same port.
        return holders.length;
    }

    /** The player who holds {@code port}, or null if there is none. */
    @Nullable
    public UUID holder(int port) {
        // A port past the arrays gives null. A port must not be negative.
        return port < holders.length ? holders[port] : null;
    }

    /** The start recorded for {@code port}, or 0 if there is none. */
    public int start(int port) {
        return port < starts.length ? starts[port] : 0;
    }

    /** The round-trip time recorded for {@code port}, or 0 if there is none. */
    public int rtt(int port) {
        return port < rtts.length ? rtts[port] : 0;
    }

    private void write(FriendlyByteBuf buf) {
        GameKey.STREAM_CODEC.encode(buf, game);
        buf.writeInt(bootId);
        // Status goes as one byte and is read back signed, so it round-trips only for 0 to 127.
        buf.writeByte(status);
        buf.writeDouble(present);
        buf.writeVarInt(members);
        // The count goes as one byte. read rejects it above ConsoleKind.MAX_PORTS.
        buf.writeByte(holders.length);
        for (int p = 0; p < holders.length; p++) {
            // Each holder is preceded by a presence flag, so an empty port encodes as null.
            buf.writeNullable(holders[p], FriendlyByteBuf::writeUUID);
            buf.writeVarInt(starts[p]);
            buf.writeVarInt(rtts[p]);
        }
        buf.writeNullable(source, FriendlyByteBuf::writeUUID);
    }

    private static SessionStatePayload read(FriendlyByteBuf buf) {
        GameKey game = GameKey.STREAM_CODEC.decode(buf);
        int bootId = buf.readInt();
        int status = buf.readByte();
        double present = buf.readDouble();
        int members = buf.readVarInt();
        int ports = buf.readByte();
        // readByte is signed, so a count byte of 128 to 255 arrives negative. It is rejected here,
        // before any array is allocated.
        if (ports < 0 || ports > ConsoleKind.MAX_PORTS) throw new DecoderException("bad port count " + ports);
        UUID[] holders = new UUID[ports];
        int[] starts = new int[ports];
        int[] rtts = new int[ports];
        for (int p = 0; p < ports; p++) {
            holders[p] = buf.readNullable(FriendlyByteBuf::readUUID);
            starts[p] = buf.readVarInt();
            rtts[p] = buf.readVarInt();
        }
        // source is read last, matching write.
        return new SessionStatePayload(game, bootId, status, present, members, holders, starts, rtts,
                buf.readNullable(FriendlyByteBuf::readUUID));
    }

    @Override
    public CustomPacketPayload.Type<SessionStatePayload> type() {
        return TYPE;
    }
}
