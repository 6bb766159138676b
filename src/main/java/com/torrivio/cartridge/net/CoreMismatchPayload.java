/*
 * Tells a client that a core mismatch was found for the session boot named by its game key and
 * boot id.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tells a client of a core mismatch for a session boot. */
public record CoreMismatchPayload(GameKey game, int bootId)
        implements CustomPacketPayload {
    public static final Type<CoreMismatchPayload> TYPE = new Type<>(Cartridge.id("core_mismatch"));

    /**
     * Wire form is the game key followed by a fixed 4-byte boot id, the same as the first two
     * fields of ChecksumPayload.
     */
    public static final StreamCodec<ByteBuf, CoreMismatchPayload> STREAM_CODEC = StreamCodec.composite(
            GameKey.STREAM_CODEC, CoreMismatchPayload::game,
            ByteBufCodecs.INT, CoreMismatchPayload::bootId,
            CoreMismatchPayload::new);

    @Override public Type<CoreMismatchPayload> type() { return TYPE; }
}
