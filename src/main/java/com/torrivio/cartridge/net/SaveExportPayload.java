/*
 * A payload with no fields, so its packet type alone carries the request.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaveExportPayload() implements CustomPacketPayload {
    public static final SaveExportPayload INSTANCE = new SaveExportPayload();

    public static final Type<SaveExportPayload> TYPE =
            new Type<>(Cartridge.id("save_export"));

    /**
     * The unit codec writes no bytes and decodes to INSTANCE, and encoding checks equality with
     * it, which any instance of this field-free record passes.
     */
    public static final StreamCodec<ByteBuf, SaveExportPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<SaveExportPayload> type() {
        return TYPE;
    }
}
