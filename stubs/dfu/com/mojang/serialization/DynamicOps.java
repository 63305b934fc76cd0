/*
 * Stand-in for DFU's DynamicOps: reading and building values of one format (T). The abstract
 * members are those that KJsonOps implements; the default ones are those it calls.
 */
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number i);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    DataResult<Boolean> getBooleanValue(T input);

    T createBoolean(boolean value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToList(T list, List<T> values);

    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<T> mergeToMap(T map, MapLike<T> values);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    DataResult<Consumer<BiConsumer<T, T>>> getMapEntries(T input);

    DataResult<MapLike<T>> getMap(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Consumer<Consumer<T>>> getList(T input);

    T createList(Stream<T> input);

    T remove(T input, String key);

    ListBuilder<T> listBuilder();

    RecordBuilder<T> mapBuilder();

    /** Converts each element into outOps; a value that is not a list becomes an empty list. */
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElseGet(Stream::empty).map(element -> convertTo(outOps, element)));
    }

    /** Converts each key and value into outOps; a value that is not a map becomes an empty map. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElseGet(Stream::empty)
            .map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
    }
}
