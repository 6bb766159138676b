/*
 * A handheld link request that names only the target player's UUID; the requesting player comes
 * from the connection, not from the payload.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A handheld link request aimed at the target. */
public record LinkRequestPayload(UUID target) implements CustomPacketPayload {
    public static final Type<LinkRequestPayload> TYPE = new Type<>(Cartridge.id("link_request"));

    /**
     * The wire form is just the target UUID, using the vanilla UUID codec.
     */
    public static final StreamCodec<ByteBuf, LinkRequestPayload> STREAM_CODEC =
            UUIDUtil.STREAM_CODEC.map(LinkRequestPayload::new, LinkRequestPayload::target);

    @Override public Type<LinkRequestPayload> type() { return TYPE; }
}
