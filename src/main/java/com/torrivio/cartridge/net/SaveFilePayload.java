/*
 * Carries either a save file or a status message, with the state code telling which fields matter.
 * Status results come from message() with an empty name and no bytes, while exports fill both. The
 * codec writes state, message, file name and bytes in that order.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.save.SaveStore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A save file result: an exported file to download, or a status message for an import or a failure.
 */
public record SaveFilePayload(int state, Component message, String fileName, byte[] data)
        implements CustomPacketPayload {
    public static final int EXPORT = 0;
    public static final int IMPORTED = 1;
    public static final int FAILED = 2;

    /**
     * Uses an empty name and a zero-length array instead of null, since the string and byte-array
     * codecs cannot write null.
     */
    public static SaveFilePayload message(int state, Component message) {
        return new SaveFilePayload(state, message, "", new byte[0]);
    }

    public static final Type<SaveFilePayload> TYPE =
            new Type<>(Cartridge.id("save_file"));

    /**
     * Decoding caps data at SaveStore.MAX_SRAM bytes, and the file name uses the default string
     * length limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveFilePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SaveFilePayload::state,
                    ComponentSerialization.STREAM_CODEC, SaveFilePayload::message,
                    ByteBufCodecs.STRING_UTF8, SaveFilePayload::fileName,
                    ByteBufCodecs.byteArray(SaveStore.MAX_SRAM), SaveFilePayload::data,
                    SaveFilePayload::new);

    @Override
    public Type<SaveFilePayload> type() {
        return TYPE;
    }
}
