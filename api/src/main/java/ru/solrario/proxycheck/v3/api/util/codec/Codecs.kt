package ru.solrario.proxycheck.v3.api.util.codec

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.MapCodec
import com.mojang.serialization.codecs.RecordCodecBuilder
import java.util.Optional
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
public object Codecs {
  /**
   * An autonomous system number written as in the API, e.g. "AS13335" for 13335.
   */
  public val ASN_STRING: Codec<Int> = Codec.STRING.comapFlatMap(
    { value ->
      Regex("AS(\\d+)").matchEntire(value)?.groupValues?.get(1)?.toIntOrNull()
        ?.let { DataResult.success(it) }
        ?: DataResult.error { "Not an ASN: $value" }
    },
    { "AS$it" },
  )

  /**
   * Makes an optional field a record field whose [getter] returns null when it is absent.
   */
  public fun <O, T : Any> forNullableGetter(
    codec: MapCodec<Optional<T>>,
    getter: (O) -> T?,
  ): RecordCodecBuilder<O, Optional<T>> = codec.forGetter { Optional.ofNullable(getter(it)) }
}
