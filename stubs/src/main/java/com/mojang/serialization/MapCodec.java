// Stand-in for DataFixerUpper's MapCodec: a value written into (and read from) the keys of a compound.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public abstract class MapCodec<A> {
    public abstract void encode(A value, CompoundTag tag);

    public abstract A decode(CompoundTag tag);

    public static <A> MapCodec<A> of(BiConsumer<A, CompoundTag> encoder, Function<CompoundTag, A> decoder) {
        return new MapCodec<>() {
            @Override public void encode(A value, CompoundTag tag) { encoder.accept(value, tag); }
            @Override public A decode(CompoundTag tag) { return decoder.apply(tag); }
        };
    }

    /** Writes nothing and reads the supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return of((v, tag) -> {}, tag -> value.get());
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This codec as a whole compound. */
    public Codec<A> codec() {
        return Codec.of(value -> {
            CompoundTag tag = new CompoundTag();
            encode(value, tag);
            return tag;
        }, v -> {
            if (!(v instanceof CompoundTag tag)) throw new IllegalArgumentException("Not a compound: " + v);
            return decode(tag);
        });
    }
}
