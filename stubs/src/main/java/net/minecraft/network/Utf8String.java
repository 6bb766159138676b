// Stand-in for Minecraft's Utf8String: a VarInt byte count, then the UTF-8 bytes; bounded in chars.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String read(ByteBuf buf, int maxLength) {
        int n = VarInt.read(buf);
        if (n < 0 || n > maxLength * 3) throw new DecoderException("Encoded string of " + n + " bytes, max " + maxLength * 3);
        if (n > buf.readableBytes()) throw new DecoderException("Encoded string of " + n + " bytes, only " + buf.readableBytes() + " left");
        String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
        buf.skipBytes(n);
        if (s.length() > maxLength) throw new DecoderException("String of " + s.length() + " characters, max " + maxLength);
        return s;
    }
}
