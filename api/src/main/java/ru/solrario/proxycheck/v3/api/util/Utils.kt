package ru.solrario.proxycheck.v3.api.util

import com.mojang.datafixers.util.Pair
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import java.net.URLEncoder
import org.jetbrains.annotations.ApiStatus

/**
 * Encodes this string for a URL query or form body, in UTF-8.
 */
@ApiStatus.Internal
public fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8)

@ApiStatus.Internal
public operator fun <F, S> Pair<F, S>.component1(): F = first

@ApiStatus.Internal
public operator fun <F, S> Pair<F, S>.component2(): S = second

/**
 * Builds a codec of a record, that is of an object whose fields are given to [builder]'s `group`.
 */
@ApiStatus.Internal
public fun <O> buildMapCodec(
  builder: RecordCodecBuilder.Instance<O>.() -> RecordCodecBuilder<O, O>,
): Codec<O> = RecordCodecBuilder.create { it.builder() }
