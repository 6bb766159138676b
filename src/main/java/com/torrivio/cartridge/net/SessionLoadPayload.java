package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One chunk of a savestate for {@code game} at {@code frame}, bound to {@code bootId}. {@code total} is the
 * full size and {@code offset} where this chunk's {@code data} belongs.
 */
public record SessionLoadPayload(GameKey game, int bootId, int frame, int total, int offset, byte[] data)
        implements CustomPacketPayload {
    /**
     * 512 * 1024 = 524288 bytes per chunk. A 1,200,000-byte savestate goes as three chunks at
     * offsets 0, 524288 and 1048576, all with total 1200000.
     */
    public static final int MAX_CHUNK = 512 * 1024;

    public static final CustomPacketPayload.Type<SessionLoadPayload> TYPE =
            new CustomPacketPayload.Type<>(Cartridge.id("session_load"));

    /**
     * frame, total and offset are VAR_INTs. A chunk larger than MAX_CHUNK fails to decode.
     */
    public static final StreamCodec<ByteBuf, SessionLoadPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, SessionLoadPayload::game,
                    ByteBufCodecs.INT, SessionLoadPayload::bootId,
                    ByteBufCodecs.VAR_INT, SessionLoadPayload::frame,
                    ByteBufCodecs.VAR_INT, SessionLoadPayload::total,
                    ByteBufCodecs.VAR_INT, SessionLoadPayload::offset,
                    ByteBufCodecs.byteArray(MAX_CHUNK), SessionLoadPayload::data,
                    SessionLoadPayload::new);

    @Override
    public CustomPacketPayload.Type<SessionLoadPayload> type() {
        return TYPE;
    }
}
