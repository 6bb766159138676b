// Stand-in for DataFixerUpper's RecordCodecBuilder: a record's fields, each a MapCodec with its getter.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    /** Builds the record's codec from its fields and constructor. */
    private static <O> RecordCodecBuilder<O, O> build(Function<Object[], O> constructor, RecordCodecBuilder<O, ?>... fields) {
        List<RecordCodecBuilder<O, ?>> list = List.of(fields);
        return new RecordCodecBuilder<>(o -> o, MapCodec.of((value, tag) -> {
            for (RecordCodecBuilder<O, ?> f : list) ((RecordCodecBuilder<O, Object>) f).codec.encode(f.getter.apply(value), tag);
        }, tag -> {
            Object[] args = new Object[list.size()];
            // A field that fails to decode throws and skips the rest in this stub;
            // DataFixerUpper's record codec returns a failed DataResult instead.
            for (int i = 0; i < args.length; i++) args[i] = list.get(i).codec.decode(tag);
            return constructor.apply(args);
        }));
    }

    public static final class Instance<O> {
        /**
         * Only two to five fields can be grouped in this stub; DataFixerUpper's Instance.group
         * takes up to sixteen.
         */
        public <A, B> G2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new G2<>(a, b); }
        public <A, B, C> G3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new G3<>(a, b, c);
        }
        public <A, B, C, D> G4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new G4<>(a, b, c, d);
        }
        public <A, B, C, D, E> G5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new G5<>(a, b, c, d, e);
        }
    }

    public record G2<O, A, B>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
        /**
         * The Instance argument goes unused here, whereas in DataFixerUpper it is the applicative
         * that joins the fields.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<A, B, O> f) {
            return build(x -> f.apply((A) x[0], (B) x[1]), a, b);
        }
    }

    public record G3<O, A, B, C>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<A, B, C, O> f) {
            return build(x -> f.apply((A) x[0], (B) x[1], (C) x[2]), a, b, c);
        }
    }

    public record G4<O, A, B, C, D>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
            RecordCodecBuilder<O, D> d) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function4<A, B, C, D, O> f) {
            return build(x -> f.apply((A) x[0], (B) x[1], (C) x[2], (D) x[3]), a, b, c, d);
        }
    }

    public record G5<O, A, B, C, D, E>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c,
            RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function5<A, B, C, D, E, O> f) {
            return build(x -> f.apply((A) x[0], (B) x[1], (C) x[2], (D) x[3], (E) x[4]), a, b, c, d, e);
        }
    }
}
