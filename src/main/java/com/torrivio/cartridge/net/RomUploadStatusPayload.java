/*
 * Reports an upload's progress as a state code, a received count and a chat component message. The
 * codec needs a RegistryFriendlyByteBuf because the component codec it uses works on that buffer
 * type.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RomUploadStatusPayload(int state, int received, Component message)
        implements CustomPacketPayload {
    /**
     * These are the codes for state; the codec passes any int through without checking it against
     * them.
     */
    public static final int SEND = 0;
    public static final int DONE = 1;
    public static final int NEED_BIOS = 2;
    public static final int BIOS_DONE = 3;
    public static final int REJECTED = 4;

    /**
     * Builds a SEND status with an empty message, so only the count matters: send(4096) gives
     * state 0, received 4096 and an empty component.
     */
    public static RomUploadStatusPayload send(int received) {
        return new RomUploadStatusPayload(SEND, received, Component.empty());
    }

    public static final Type<RomUploadStatusPayload> TYPE =
            new Type<>(Cartridge.id("rom_upload_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RomUploadStatusPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RomUploadStatusPayload::state,
                    ByteBufCodecs.VAR_INT, RomUploadStatusPayload::received,
                    ComponentSerialization.STREAM_CODEC, RomUploadStatusPayload::message,
                    RomUploadStatusPayload::new);

    @Override
    public Type<RomUploadStatusPayload> type() {
        return TYPE;
    }
}
