/*
 * Asks the server to end the sending player's play mode on the game named by its key.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks the server to end this player's play mode on a game. */
public record LeavePlayModePayload(GameKey game) implements CustomPacketPayload {
    public static final Type<LeavePlayModePayload> TYPE =
            new Type<>(Cartridge.id("leave_play_mode"));

    /**
     * The payload's whole wire form is the encoded GameKey, mapped to and from the record.
     */
    public static final StreamCodec<ByteBuf, LeavePlayModePayload> STREAM_CODEC =
            GameKey.STREAM_CODEC.map(LeavePlayModePayload::new, LeavePlayModePayload::game);

    @Override public Type<LeavePlayModePayload> type() { return TYPE; }
}
