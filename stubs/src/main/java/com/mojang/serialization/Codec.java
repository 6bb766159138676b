// Stand-in for DataFixerUpper's Codec: turns a value into the values an NBT compound holds, and back.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

/**
 * Encodes to what {@link CompoundTag#putValue} takes (Byte, Integer, Long, String, byte[], tags)
 * and decodes from it; bad input throws {@link IllegalArgumentException}.
 */
public interface Codec<A> {
    Codec<Boolean> BOOL = of(b -> (byte) (b ? 1 : 0), v -> number(v).byteValue() != 0);
    Codec<Integer> INT = of(i -> i, v -> number(v).intValue());
    Codec<Long> LONG = of(l -> l, v -> number(v).longValue());
    Codec<String> STRING = of(s -> s, v -> cast(v, String.class));
    Codec<ByteBuffer> BYTE_BUFFER = of(b -> {
        byte[] out = new byte[b.remaining()];
        b.duplicate().get(out);
        return out;
    }, v -> ByteBuffer.wrap(cast(v, byte[].class)));

    Object encode(A value);

    /**
     * Bad input throws IllegalArgumentException here, while the real Codec returns an error
     * DataResult instead.
     */
    A decode(Object value);

    static <A> Codec<A> of(Function<? super A, Object> encoder, Function<Object, ? extends A> decoder) {
        return new Codec<>() {
            @Override public Object encode(A value) { return encoder.apply(value); }
            @Override public A decode(Object value) { return decoder.apply(value); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(s -> encode(from.apply(s)), v -> to.apply(decode(v)));
    }

    /** This value under one key of a compound. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, tag) -> tag.putValue(name, encode(value)), tag -> {
            Object v = tag.getValue(name);
            if (v == null) throw new IllegalArgumentException("No key " + name);
            return decode(v);
        });
    }

    /** Like {@link #fieldOf}, with a default for a missing key; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.of((value, tag) -> {
            if (!java.util.Objects.deepEquals(value, defaultValue)) tag.putValue(name, encode(value));
        }, tag -> tag.contains(name) ? decode(tag.getValue(name)) : defaultValue);
    }

    private static Number number(Object v) { return cast(v, Number.class); }

    private static <T> T cast(Object v, Class<T> type) {
        if (!type.isInstance(v)) throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + v);
        return type.cast(v);
    }
}
