/*
 * Wraps a ServerSettings value in a custom payload so that it travels as its own packet type.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.config.ServerSettings;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The server's settings, sent to the client.
 */
public record ServerSettingsPayload(ServerSettings settings) implements CustomPacketPayload {
    public static final Type<ServerSettingsPayload> TYPE =
            new Type<>(Cartridge.id("server_settings"));

    /**
     * Reuses the settings codec and only maps it into and out of the wrapper, so the bytes on the
     * wire are exactly the settings' own encoding.
     */
    public static final StreamCodec<ByteBuf, ServerSettingsPayload> STREAM_CODEC =
            ServerSettings.STREAM_CODEC.map(ServerSettingsPayload::new, ServerSettingsPayload::settings);

    @Override
    public Type<ServerSettingsPayload> type() {
        return TYPE;
    }
}
