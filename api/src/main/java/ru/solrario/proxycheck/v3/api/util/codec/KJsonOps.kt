/*
 * Adapts kotlinx.serialization JSON trees to DataFixerUpper's DynamicOps, so that codecs can read
 * values out of a JsonElement and write values into one. Reading methods check for JsonPrimitive,
 * JsonArray and JsonObject, and turn JsonNull into empty() or into a null element. Writing methods
 * never change their input: they copy the existing content into a fresh JsonArrayBuilder or
 * JsonObjectBuilder and build a new value. The suppressions let the code call these builders'
 * constructors and build(), which the library marks internal. The two private builders below
 * collect list items and record fields in the same copy-on-append way, then merge them onto a
 * prefix when built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "ARGUMENT_TYPE_MISMATCH")

package ru.solrario.proxycheck.v3.api.util.codec

import com.mojang.datafixers.util.Pair
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps
import com.mojang.serialization.Lifecycle
import com.mojang.serialization.ListBuilder
import com.mojang.serialization.MapLike
import com.mojang.serialization.RecordBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.streams.asStream
import ru.solrario.proxycheck.v3.api.util.component1
import ru.solrario.proxycheck.v3.api.util.component2
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.UnaryOperator
import java.util.stream.Stream

/**
 * A single stateless object, so every builder it hands out can refer back to it as its ops.
 */
object KJsonOps : DynamicOps<JsonElement> {
    /**
     * JsonNull stands for an absent value, and the merge methods accept it as an empty starting
     * list or map.
     */
    override fun empty(): JsonElement = JsonNull

    /**
     * JsonNull is a subclass of JsonPrimitive, so its branch must be checked before the primitive
     * branch. Objects and arrays go to the DynamicOps defaults convertMap and convertList, which
     * call back into convertTo for each child.
     */
    override fun <U : Any> convertTo(outOps: DynamicOps<U>, input: JsonElement): U =
            when (input) {
                is JsonObject -> convertMap(outOps, input)
                is JsonArray -> convertList(outOps, input)
                is JsonNull -> outOps.empty()
                is JsonPrimitive ->
                    when {
                        // The string test comes first, so a quoted "true" or "12" stays a string
                        // and is not read as a boolean or a number.
                        input.isString -> outOps.createString(input.content)
                        // Reached only for the unquoted literals true and false.
                        input.booleanOrNull != null -> input.booleanOrNull!!.run { outOps.createBoolean(this) }
                        // Integral values are narrowed to the smallest type that holds them
                        input.longOrNull != null ->
                            input.longOrNull!!.run {
                                when {
                                    // Each step narrows the value, widens it back and compares.
                                    // For example, 100 becomes a byte. 300 narrows to 44 as a
                                    // byte, so it falls through to short. 70000 becomes an int,
                                    // and 5000000000 stays a long.
                                    toByte().toLong() == this -> outOps.createByte(toByte())
                                    toShort().toLong() == this -> outOps.createShort(toShort())
                                    toInt().toLong() == this -> outOps.createInt(toInt())
                                    else -> outOps.createLong(this)
                                }
                            }
                        // Values with a fraction or an exponent fail longOrNull and end up here.
                        input.doubleOrNull != null ->
                            input.doubleOrNull!!.run {
                                when {
                                    // A double becomes a float only if the round trip is exact.
                                    // For example, 0.5 becomes a float, but 0.1 becomes a double
                                    // because 0.1f widens to 0.10000000149….
                                    toFloat().toDouble() == this -> outOps.createFloat(toFloat())
                                    else -> outOps.createDouble(this)
                                }
                            }
                        else -> throw IllegalArgumentException("Unknown JsonPrimitive: $input")
                    }
            }

    /**
     * Every number is returned as a Double, so 3 comes back as 3.0. A quoted "3" is rejected
     * because string primitives are filtered out first.
     */
    override fun getNumberValue(input: JsonElement): DataResult<Number> =
            when (input) {
                is JsonPrimitive ->
                    input
                        .takeIf { !it.isString }
                        ?.doubleOrNull
                        ?.let { DataResult.success<Number>(it) }
                else -> null
            }
                    ?: DataResult.error { "Not a number: $input" }

    override fun createNumeric(i: Number): JsonElement = JsonPrimitive(i)

    /**
     * Accepts only the unquoted literals true and false, never the quoted strings.
     */
    override fun getBooleanValue(input: JsonElement): DataResult<Boolean> =
            when (input) {
                is JsonPrimitive ->
                    input
                        .takeIf { !it.isString }
                        ?.booleanOrNull
                        ?.let { DataResult.success(it) }
                else -> null
            }
                    ?: DataResult.error { "Not a boolean: $input" }

    override fun createBoolean(value: Boolean): JsonElement = JsonPrimitive(value)

    /**
     * Only quoted primitives pass, so numbers and booleans are not turned into text.
     */
    override fun getStringValue(input: JsonElement): DataResult<String> =
            when (input) {
                is JsonPrimitive ->
                    input
                        .takeIf { it.isString }
                        ?.content
                        ?.let { DataResult.success(it) }
                else -> null
            }
                    ?: DataResult.error { "Not a string: $input" }

    override fun createString(value: String): JsonElement = JsonPrimitive(value)

    /**
     * Treats JsonNull as an empty list, so merging x into it gives [x]. On a non-list, the error
     * carries the original value as its partial result.
     */
    override fun mergeToList(list: JsonElement, value: JsonElement): DataResult<JsonElement> =
            when {
                list !is JsonArray && list != empty() -> DataResult.error({ "mergeToList called with not a list: $list" }, list)
                else -> JsonArrayBuilder().run {
                    if (list is JsonArray) {
                        addAll(list)
                    }
                    add(value)
                    DataResult.success(build())
                }
            }

    /**
     * Works like the single-value overload, but appends all the values in their given order after
     * the existing items.
     */
    override fun mergeToList(list: JsonElement, values: List<JsonElement>): DataResult<JsonElement> =
            when {
                list !is JsonArray && list != empty() -> DataResult.error({ "mergeToList called with not a list: $list" }, list)
                else -> JsonArrayBuilder().run {
                    if (list is JsonArray) {
                        addAll(list)
                    }
                    addAll(values)
                    DataResult.success(build())
                }
            }

    /**
     * Copies the existing fields first and then puts the new key, so a key that is already present
     * takes the new value. Keys must be quoted strings; for example, a numeric key 1 is rejected.
     */
    override fun mergeToMap(map: JsonElement, key: JsonElement, value: JsonElement): DataResult<JsonElement> =
            when {
                map !is JsonObject && map != empty() -> DataResult.error({ "mergeToMap called with not a map: $map" }, map)
                key !is JsonPrimitive || !key.isString -> DataResult.error({ "key is not a string: $key" }, map)
                else -> JsonObjectBuilder().run {
                    if (map is JsonObject) {
                        map.forEach { (k, v) -> put(k, v) }
                    }
                    put(key.content, value)
                    DataResult.success(build())
                }
            }

    /**
     * Entries whose keys are not strings are not dropped silently. They are collected in missed,
     * and the result is still built from the accepted entries.
     */
    override fun mergeToMap(map: JsonElement, values: MapLike<JsonElement>): DataResult<JsonElement> =
            when {
                map !is JsonObject && map != empty() -> DataResult.error({ "mergeToMap called with not a map: $map" }, map)
                else -> mutableListOf<JsonElement>().let { missed ->
                    JsonObjectBuilder()
                        .run {
                            if (map is JsonObject) {
                                map.forEach { (k, v) -> put(k, v) }
                            }
                            // Entries with non-string keys are skipped and reported
                            values
                                .entries()
                                .forEach {
                                    val (key, value) = it
                                    if (key is JsonPrimitive && key.isString) {
                                        put(key.content, value)
                                    } else {
                                        missed.add(key)
                                    }
                                }
                            build()
                        }
                        .let {
                            when {
                                // The error keeps the partial object. For example, keys "a" and 1
                                // yield {"a":…} together with an error that lists 1.
                                missed.isNotEmpty() -> DataResult.error({ "some keys are not strings: $missed" }, it)
                                else -> DataResult.success(it)
                            }
                        }
                }
            }

    // JsonNull values are exposed as null
    override fun getMapValues(input: JsonElement): DataResult<Stream<Pair<JsonElement, JsonElement>>> =
            when (input) {
                // Object keys are wrapped back into string primitives, so they round-trip through
                // getStringValue.
                !is JsonObject -> DataResult.error { "Not a JSON object: $input" }
                else -> DataResult.success(input.asSequence().map { (key, value) -> Pair.of<JsonElement, JsonElement>(JsonPrimitive(key), value.takeIf { it != JsonNull }) }.asStream())
            }

    /**
     * Nothing is traversed until the returned consumer is invoked. Keys and null handling are the
     * same as in getMapValues.
     */
    override fun getMapEntries(input: JsonElement): DataResult<Consumer<BiConsumer<JsonElement, JsonElement>>> =
            when (input) {
                !is JsonObject -> DataResult.error { "Not a JSON object: $input" }
                else ->
                    DataResult.success(
                            Consumer<BiConsumer<JsonElement, JsonElement>> { consumer ->
                                input.forEach { (key, value) -> consumer.accept(createString(key), value.takeIf { it != JsonNull }) }
                            }
                    )
            }

    override fun getMap(input: JsonElement): DataResult<MapLike<JsonElement>> =
            when (input) {
                !is JsonObject -> DataResult.error { "Not a JSON object: $input" }
                else ->
                    DataResult.success(
                            object : MapLike<JsonElement> {
                                // The jsonPrimitive accessor throws for a non-primitive key. A
                                // numeric key is looked up by its text, so 1 looks up "1".
                                override fun get(key: JsonElement): JsonElement? = get(key.jsonPrimitive.content)

                                // A missing key and a key holding JsonNull both read as null.
                                override fun get(key: String): JsonElement? = input[key]?.takeIf { it != JsonNull }

                                // entries passes JsonNull values through as they are, while get
                                // maps them to null.
                                override fun entries(): Stream<Pair<JsonElement, JsonElement>> = input.asSequence().map { (k, v) -> Pair.of<JsonElement, JsonElement>(JsonPrimitive(k), v) }.asStream()

                                override fun toString(): String = "MapLike[$input]"
                            }
                    )
            }

    /**
     * Each key must be a primitive, otherwise jsonPrimitive throws. If keys repeat, the later
     * entry replaces the earlier one.
     */
    override fun createMap(map: Stream<Pair<JsonElement, JsonElement>>): JsonElement =
            JsonObjectBuilder()
                .run {
                    map.forEach { (key, value) -> put(key.jsonPrimitive.content, value) }
                    build()
                }

    /**
     * The array is streamed lazily, and JsonNull items come out as null.
     */
    override fun getStream(input: JsonElement): DataResult<Stream<JsonElement?>> =
            when (input) {
                !is JsonArray -> DataResult.error { "Not a JSON array: $input" }
                else -> DataResult.success(input.asSequence().map { it.takeIf { it != JsonNull } }.asStream())
            }

    override fun getList(input: JsonElement): DataResult<Consumer<Consumer<JsonElement>>> =
            when (input) {
                !is JsonArray -> DataResult.error { "Not a JSON array: $input" }
                else ->
                    DataResult.success(
                            Consumer<Consumer<JsonElement>> { consumer ->
                                input.forEach { consumer.accept(it.takeIf { it != JsonNull }) }
                            }
                    )
            }

    /**
     * Items are appended in stream order, and the stream is consumed by this call.
     */
    override fun createList(input: Stream<JsonElement>): JsonElement =
            JsonArrayBuilder()
                .run {
                    input.forEach { add(it) }
                    build()
                }

    /**
     * A non-object input is returned unchanged. When the key is absent, the result is a fresh copy
     * equal to the input.
     */
    override fun remove(input: JsonElement, key: String): JsonElement =
            when (input) {
                !is JsonObject -> input
                else ->
                    JsonObjectBuilder()
                        .run {
                            input.forEach { (k, v) ->
                                if (k != key) {
                                    put(k, v)
                                }
                            }
                            build()
                        }
            }

    override fun listBuilder(): ListBuilder<JsonElement> = ArrayBuilder()

    /**
     * Holds the array built so far inside a DataResult, so that errors from added results stay
     * attached. Each add copies the whole array, so n additions copy O(n²) items in total.
     */
    private class ArrayBuilder : ListBuilder<JsonElement> {
        private var builder: DataResult<JsonArray> =
                JsonArrayBuilder()
                    .run {
                        DataResult.success(build(), Lifecycle.stable())
                    }

        override fun ops(): DynamicOps<JsonElement> = KJsonOps

        override fun add(value: JsonElement): ListBuilder<JsonElement> =
                apply {
                    // On an error result, map leaves the error in place, so plain values added
                    // after a failure do not clear it.
                    builder = builder.map { it.plus(value) }
                }

        override fun add(value: DataResult<JsonElement>): ListBuilder<JsonElement> =
                apply {
                    // apply2stable joins the two results: if either one is an error, the builder
                    // becomes an error, and the lifecycle is forced to stable.
                    builder = builder.apply2stable({ array, element -> array.plus(element) }, value)
                }

        override fun withErrorsFrom(result: DataResult<*>): ListBuilder<JsonElement> =
                apply {
                    // Keeps the same array but takes on result's error, if it has one; the value
                    // inside result is discarded.
                    builder = builder.flatMap { array -> result.map { array } }
                }

        override fun mapError(onError: UnaryOperator<String>): ListBuilder<JsonElement> =
                apply {
                    builder = builder.mapError(onError)
                }

        override fun build(prefix: JsonElement): DataResult<JsonElement> {
            // The prefix must be an array or JsonNull. Its items come first, so a prefix [1] with
            // added items 2 and 3 gives [1,2,3].
            val result: DataResult<JsonElement> = builder.flatMap { b ->
                when {
                    prefix !is JsonArray && prefix != ops().empty() -> DataResult.error<JsonElement>({ "Cannot append a list to not a list: $prefix" }, prefix)
                    else -> JsonArrayBuilder().run {
                        if (prefix is JsonArray) {
                            addAll(prefix)
                        }
                        addAll(b)
                        DataResult.success<JsonElement>(build(), Lifecycle.stable())
                    }
                }
            }
            // Resets the builder to an empty, successful state so that it can be reused. This
            // happens even when result is an error.
            builder = DataResult.success(JsonArrayBuilder().run { build() }, Lifecycle.stable())
            return result
        }

        // Returns a new array and leaves the receiver unchanged.
        private fun JsonArray.plus(element: JsonElement): JsonArray = JsonArrayBuilder().run { addAll(this@plus); add(element); build() }
    }

    override fun mapBuilder(): RecordBuilder<JsonElement> = JsonRecordBuilder()

    /**
     * AbstractStringBuilder turns keys into strings and hands each field to append, threading an
     * immutable JsonObject from one call to the next.
     */
    private class JsonRecordBuilder : RecordBuilder.AbstractStringBuilder<JsonElement, JsonObject>(KJsonOps) {
        override fun initBuilder(): JsonObject = JsonObjectBuilder().run { build() }

        // Copies every field for each append; a repeated key replaces the earlier value.
        override fun append(key: String, value: JsonElement, builder: JsonObject): JsonObject = JsonObjectBuilder().run {
            builder.forEach { (k, v) -> put(k, v) }
            put(key, value)
            build()
        }

        // With no prefix or a JsonNull prefix, the collected fields are returned as they are.
        override fun build(builder: JsonObject, prefix: JsonElement?): DataResult<JsonElement> =
                when {
                    prefix == null || prefix == JsonNull -> DataResult.success(builder)
                    prefix !is JsonObject -> DataResult.error({ "mergeToMap called with not a map: $prefix" }, prefix)
                    else ->
                        JsonObjectBuilder()
                            .run {
                                // The prefix fields are put first, so collected fields win on
                                // clashes. For example, prefix {"a":1} with fields a=2 and b=3
                                // gives {"a":2,"b":3}.
                                prefix.forEach { (k, v) -> put(k, v) }
                                builder.forEach { (k, v) -> put(k, v) }

                                DataResult.success(build())
                            }
                }
    }
}
