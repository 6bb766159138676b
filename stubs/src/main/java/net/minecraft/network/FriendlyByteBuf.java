// Stand-in for Minecraft's FriendlyByteBuf: a growing heap buffer with the game's extra encodings.
package net.minecraft.network;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's FriendlyByteBuf, which wraps a source ByteBuf given to its constructor and
 * forwards each call to it, this stub is itself an unpooled heap buffer, made empty or from a copy
 * of a byte array.
 */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {

    /** An empty buffer to write into. */
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** A buffer holding {@code data}, ready to read. */
    public FriendlyByteBuf(byte[] data) {
        super(UnpooledByteBufAllocator.DEFAULT, data.clone(), Integer.MAX_VALUE);
    }

    /** The readable bytes, without reading them. */
    public byte[] readableArray() {
        byte[] out = new byte[readableBytes()];
        getBytes(readerIndex(), out);
        return out;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() { return VarInt.read(this); }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public long readVarLong() { return VarLong.read(this); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public <T> void writeNullable(@Nullable T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.encode(this, value);
    }

    @Nullable
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? reader.decode(this) : null;
    }

    public FriendlyByteBuf writeByteArray(byte[] array) {
        writeVarInt(array.length);
        writeBytes(array);
        return this;
    }

    public byte[] readByteArray(int maxSize) {
        int n = readVarInt();
        if (n < 0 || n > maxSize) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
        if (n > readableBytes()) throw new DecoderException("ByteArray with size " + n + " but only " + readableBytes() + " bytes left");
        byte[] a = new byte[n];
        readBytes(a);
        return a;
    }

    public FriendlyByteBuf writeUtf(String s) {
        Utf8String.write(this, s, ByteBufCodecs.MAX_STRING);
        return this;
    }

    public String readUtf() { return Utf8String.read(this, ByteBufCodecs.MAX_STRING); }
}
