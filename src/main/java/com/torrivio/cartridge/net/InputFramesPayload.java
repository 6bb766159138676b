/*
 * Carries a batch of button masks for one port of one session boot, one mask per frame, starting
 * at the given frame index. It is encoded by hand so that the masks can use the compact form in
 * NetCodecs.
 */
package com.torrivio.cartridge.net;

import com.torrivio.cartridge.Cartridge;
import com.torrivio.cartridge.netplay.GameKey;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A batch of consecutive input frames for one port, starting at the given frame index. */
public record InputFramesPayload(GameKey game, int bootId, int port, int start, int[] buttons)
        implements CustomPacketPayload {
    /** Most frames accepted in one batch. */
    public static final int MAX_FRAMES = 256;

    public static final Type<InputFramesPayload> TYPE =
            new Type<>(Cartridge.id("input_frames"));

    /**
     * Uses the record's own write and read methods instead of a composite codec because the button
     * array needs the variable-width encoding.
     */
    public static final StreamCodec<FriendlyByteBuf, InputFramesPayload> STREAM_CODEC =
            CustomPacketPayload.codec(InputFramesPayload::write, InputFramesPayload::read);

    private void write(FriendlyByteBuf buf) {
        GameKey.STREAM_CODEC.encode(buf, game);
        buf.writeInt(bootId);
        // The port is written as a single byte and read back with readByte, which sign-extends, so
        // only ports from 0 to 127 survive the round trip unchanged.
        buf.writeByte(port);
        buf.writeVarInt(start);
        // There is no length check on write. A batch longer than MAX_FRAMES encodes fine but makes
        // read throw a DecoderException, so senders must split larger batches.
        NetCodecs.writeInputs(buf, buttons);
    }

    /**
     * Java evaluates constructor arguments from left to right, so the reads happen in the same
     * order as write: key, boot id, port, start, masks.
     */
    private static InputFramesPayload read(FriendlyByteBuf buf) {
        return new InputFramesPayload(
                GameKey.STREAM_CODEC.decode(buf), buf.readInt(), buf.readByte(), buf.readVarInt(),
                NetCodecs.readInputs(buf, MAX_FRAMES));
    }

    /**
     * Returns the shared TYPE constant that init registers.
     */
    @Override public Type<InputFramesPayload> type() { return TYPE; }
}
