// Stand-in for Minecraft's ByteBufCodecs: the basic codecs over netty buffers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public final class ByteBufCodecs {
    public static final int MAX_STRING = 32767;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING);

    /** A string of at most {@code maxLength} chars, written as its UTF-8 byte count and bytes. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** A byte array of at most {@code maxSize} bytes, written as its length and bytes. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, a) -> {
            if (a.length > maxSize) throw new EncoderException("ByteArray with size " + a.length + " is bigger than allowed " + maxSize);
            VarInt.write(buf, a.length);
            buf.writeBytes(a);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n < 0 || n > maxSize) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            if (n > buf.readableBytes()) throw new DecoderException("ByteArray with size " + n + " but only " + buf.readableBytes() + " bytes left");
            byte[] a = new byte[n];
            buf.readBytes(a);
            return a;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A list of at most {@code maxSize} elements, written as its size and elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new EncoderException("List of " + list.size() + " elements, at most " + maxSize + " allowed");
            VarInt.write(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n < 0 || n > maxSize) throw new DecoderException("List of " + n + " elements, at most " + maxSize + " allowed");
            List<V> out = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }
}
