/*
 * Carries no data; sending it asks the server to cancel the sender's ROM upload in progress.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Cancels the player's pending ROM upload. */
public record RomUploadCancelPayload() implements CustomPacketPayload {
    /**
     * Shared instance, since a record with no fields holds no state.
     */
    public static final RomUploadCancelPayload INSTANCE = new RomUploadCancelPayload();

    public static final Type<RomUploadCancelPayload> TYPE = new Type<>(Cartridge.id("rom_upload_cancel"));

    /**
     * Encodes to zero bytes, and every decode returns INSTANCE.
     */
    public static final StreamCodec<ByteBuf, RomUploadCancelPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override public Type<RomUploadCancelPayload> type() { return TYPE; }
}
