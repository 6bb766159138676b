package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Asks for this game's emulator state. The {@code requestId} identifies the
 * request an {@link StateUploadPayload} answers; {@code bootId} is the boot the
 * state belongs to.
 */
public record StateRequestPayload(GameKey game, int bootId, int requestId)
        implements CustomPacketPayload {

    public static final Type<StateRequestPayload> TYPE = new Type<>(Cartridge.id("state_request"));

    /**
     * Fields go on the wire in this order: game, then bootId and requestId as fixed four-byte
     * ints. Both ends use this one codec, so reordering the composite changes the format for both.
     */
    public static final StreamCodec<ByteBuf, StateRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GameKey.STREAM_CODEC, StateRequestPayload::game,
                    ByteBufCodecs.INT, StateRequestPayload::bootId,
                    ByteBufCodecs.INT, StateRequestPayload::requestId,
                    StateRequestPayload::new);

    @Override
    public Type<StateRequestPayload> type() {
        return TYPE;
    }
}
