package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.item.MemoryCardContents;
import com.torrivio.cartridge.netplay.GameKey;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One chunk of an emulator-state blob, answering a
 * {@link StateRequestPayload} with the same {@code requestId}.
 *
 * <p>A chunk carries at most {@link #MAX_CHUNK} bytes plus its
 * {@code (offset, total)} place in the blob.
 *
 * <p>{@code offset} doubles as the message's kind: {@link #LEAVING} marks the
 * sender's game as unloaded.
 */
public record StateUploadPayload(
        GameKey game, int bootId, int requestId,
        int frame, int total, int offset,
        byte[] data, byte[] thumbnail) implements CustomPacketPayload {

    /** Payload bytes per chunk. */
    public static final int MAX_CHUNK = 24 * 1024;

    /** {@code offset} value marking the client's game as unloaded. */
    public static final int LEAVING = -1;

    public static final Type<StateUploadPayload> TYPE = new Type<>(Cartridge.id("state_upload"));

    public static final StreamCodec<FriendlyByteBuf, StateUploadPayload> STREAM_CODEC =
            CustomPacketPayload.codec(StateUploadPayload::write, StateUploadPayload::read);

    /**
     * Must match read() field for field. bootId and requestId are fixed-width ints, while frame,
     * total and offset are VarInts, so LEAVING (-1) encodes in five bytes.
     */
    private void write(FriendlyByteBuf buf) {
        GameKey.STREAM_CODEC.encode(buf, game);
        buf.writeInt(bootId);
        buf.writeInt(requestId);
        buf.writeVarInt(frame);
        buf.writeVarInt(total);
        buf.writeVarInt(offset);
        // The receiver rejects data longer than MAX_CHUNK and a thumbnail longer than THUMB_BYTES.
        // Nothing here checks that, so senders must stay within both limits.
        buf.writeByteArray(data);
        buf.writeByteArray(thumbnail);
    }

    private static StateUploadPayload read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, which keeps these reads in wire order.
        // Reordering the constructor's components changes what is read into which field.
        return new StateUploadPayload(
                GameKey.STREAM_CODEC.decode(buf),
                buf.readInt(), buf.readInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                // Bounded reads: a hostile client must not make the receiver
                // allocate oversized arrays.
                buf.readByteArray(MAX_CHUNK),
                buf.readByteArray(MemoryCardContents.THUMB_BYTES));
    }

    @Override
    public Type<StateUploadPayload> type() {
        return TYPE;
    }
}
