/*
 * Carries one chunk of a savestate together with the whole save RAM, using hand-written write and
 * read methods. Both must keep the same order: the game, bootId as a four-byte int, then
 * baseFrame, total and offset as VAR_INTs, then data and sram as length-prefixed arrays.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;
import com.torrivio.cartridge.save.SaveStore;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One chunk of a savestate for {@code game} at {@code baseFrame}, sent together with the save data in
 * {@code sram}.
 */
public record SessionSyncPayload(GameKey game, int bootId, int baseFrame,
                                 int total, int offset, byte[] data, byte[] sram)
        implements CustomPacketPayload {
    /**
     * This is the read limit for data: 524288 bytes per chunk, so a 1200000-byte state takes three
     * chunks, at offsets 0, 524288 and 1048576.
     */
    public static final int MAX_CHUNK = 512 * 1024;

    public static final CustomPacketPayload.Type<SessionSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_sync"));

    public static final StreamCodec<FriendlyByteBuf, SessionSyncPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SessionSyncPayload::write, SessionSyncPayload::read);

    /**
     * writeByteArray puts a VAR_INT length before the bytes of each array. Write applies no size
     * limit of its own; only read does.
     */
    private void write(FriendlyByteBuf buf) {
        GameKey.STREAM_CODEC.encode(buf, game);
        buf.writeInt(bootId);
        buf.writeVarInt(baseFrame);
        buf.writeVarInt(total);
        buf.writeVarInt(offset);
        buf.writeByteArray(data);
        buf.writeByteArray(sram);
    }

    /**
     * Java evaluates constructor arguments from left to right, which keeps these reads in write
     * order, so reordering them would misparse the buffer. sram is capped at SaveStore.MAX_SRAM
     * bytes.
     */
    private static SessionSyncPayload read(FriendlyByteBuf buf) {
        return new SessionSyncPayload(GameKey.STREAM_CODEC.decode(buf), buf.readInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readByteArray(MAX_CHUNK), buf.readByteArray(SaveStore.MAX_SRAM));
    }

    @Override
    public CustomPacketPayload.Type<SessionSyncPayload> type() {
        return TYPE;
    }
}
