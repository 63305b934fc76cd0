/*
 * Stand-in for DFU's Codec, decoding only: nothing in this project encodes, so the encoding side
 * (and what forGetter and comapFlatMap take for it) is accepted and not used.
 */
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(value -> Pair.of(value, ops.empty()));
        }
    };

    /** Reads input through ops; the second of the pair is what input leaves undecoded. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** A field that must be present and decode. */
    default MapCodec<A> fieldOf(String name) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return optional.decode(ops, input).flatMap(value -> value
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "No key " + name + " in " + input)));
            }
        };
    }

    /** A field that may be absent (empty); one that is present must decode. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null
                    ? DataResult.success(Optional.empty())
                    : Codec.this.decode(ops, value).map(pair -> Optional.of(pair.getFirst()))
                        .mapError(message -> name + ": " + message);
            }
        };
    }

    /** Decodes A, then turns it into S with to, which may fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return Codec.this.decode(ops, input).flatMap(pair -> to.apply(pair.getFirst())
                    .map(value -> Pair.<S, T>of(value, pair.getSecond())));
            }
        };
    }
}
